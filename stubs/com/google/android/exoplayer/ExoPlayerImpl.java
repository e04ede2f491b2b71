/*
 * Stand-in for ExoPlayer r1's player implementation (ExoPlayer r1 is not served by any registry).
 * Commands run in order on one playback thread, which prepares the renderers, enables them and
 * calls their doSomeWork every 10 ms. Until the player is ready the renderers work even while it is
 * paused; once ready they work only while it plays. Listener callbacks go to the looper of the
 * thread that created the player.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final LinkedBlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private final boolean[] rendererEnabled;
    private final Thread playbackThread;

    // Touched on the playback thread only.
    private TrackRenderer[] renderers;
    private boolean[] rendererActive;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long startRealtimeUs;
    private volatile boolean released;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        rendererEnabled = new boolean[rendererCount];
        for (int i = 0; i < rendererCount; i++) {
            rendererEnabled[i] = true;
        }
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playbackLoop();
            }
        }, "ExoPlayerImplInternal:Handler");
        playbackThread.start();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
                ExoPlayerImpl.this.renderers = renderers;
                rendererActive = new boolean[renderers.length];
                setState(STATE_PREPARING);
            }
        });
    }

    @Override
    public void setRendererEnabled(final int index, final boolean enabled) {
        post(new Runnable() {
            @Override
            public void run() {
                rendererEnabled[index] = enabled;
                if (renderers != null && state != STATE_PREPARING && state != STATE_IDLE) {
                    try {
                        activate(index, enabled);
                    } catch (ExoPlaybackException e) {
                        fail(e);
                    }
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        post(new Runnable() {
            @Override
            public void run() {
                ExoPlayerImpl.this.playWhenReady = playWhenReady;
                notifyState();
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    target.handleMessage(messageType, message);
                } catch (ExoPlaybackException e) {
                    fail(e);
                }
            }
        });
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
        awaitCommands();
    }

    @Override
    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    @Override
    public void release() {
        stop();
        awaitCommands();
        released = true;
        playbackThread.interrupt();
    }

    private void post(Runnable command) {
        if (!released) {
            commands.add(command);
        }
    }

    /** Waits until the commands queued so far have run on the playback thread. */
    private void awaitCommands() {
        if (Thread.currentThread() == playbackThread || released) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // Gives up after 5 seconds and returns as if done, whereas ExoPlayer r1 blocks until
            // the message has been handled.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void playbackLoop() {
        while (!released) {
            try {
                Runnable command = commands.poll(10, TimeUnit.MILLISECONDS);
                if (command != null) {
                    command.run();
                    continue;
                }
            } catch (InterruptedException e) {
                break;
            }
            try {
                doSomeWork();
            } catch (ExoPlaybackException e) {
                fail(e);
            } catch (RuntimeException e) {
                fail(new ExoPlaybackException(e));
            }
        }
    }

    private void doSomeWork() throws ExoPlaybackException {
        if (renderers == null || state == STATE_IDLE || state == STATE_ENDED) {
            return;
        }
        long positionUs = 0;
        if (state == STATE_PREPARING) {
            boolean prepared = true;
            for (TrackRenderer renderer : renderers) {
                prepared &= renderer.doPrepare(0);
            }
            if (!prepared) {
                return;
            }
            startRealtimeUs = SystemClock.elapsedRealtime() * 1000;
            for (int i = 0; i < renderers.length; i++) {
                activate(i, rendererEnabled[i]);
            }
            setState(STATE_BUFFERING);
        } else {
            // The position here is plain wall time since preparing ended, and it keeps running
            // while paused; ExoPlayer r1 instead takes it from a renderer's media clock, or from a
            // standard clock that stops when playback pauses.
            positionUs = SystemClock.elapsedRealtime() * 1000 - startRealtimeUs;
        }
        if (!playWhenReady && state == STATE_READY) {
            return;
        }
        boolean ready = true;
        boolean ended = true;
        for (int i = 0; i < renderers.length; i++) {
            if (rendererActive[i]) {
                renderers[i].doSomeWork(positionUs, SystemClock.elapsedRealtime() * 1000);
                ready &= renderers[i].isReady();
                ended &= renderers[i].isEnded();
            }
        }
        setState(ended ? STATE_ENDED : ready ? STATE_READY : STATE_BUFFERING);
    }

    private void activate(int index, boolean enabled) throws ExoPlaybackException {
        if (enabled && !rendererActive[index]) {
            renderers[index].onEnabled(0);
        } else if (!enabled && rendererActive[index]) {
            renderers[index].onDisabled();
        }
        rendererActive[index] = enabled;
    }

    private void stopInternal() {
        if (renderers != null) {
            for (int i = 0; i < renderers.length; i++) {
                try {
                    if (rendererActive[i]) {
                        renderers[i].onDisabled();
                    }
                    renderers[i].onReleased();
                } catch (ExoPlaybackException | RuntimeException ignored) {
                }
            }
            renderers = null;
        }
        setState(STATE_IDLE);
    }

    private void fail(final ExoPlaybackException error) {
        stopInternal();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean playing = playWhenReady;
        final int current = state;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playing, current);
                }
            }
        });
    }
}
