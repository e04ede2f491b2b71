/*
 * Runs an RTSP client behind a binder interface and forwards what it receives to a callback
 * registered by the bound client. startStream either opens the stream at once or first asks for a
 * Wi-Fi network and binds the whole process to it when onAvailable fires. startGrabber opens an
 * AVFrameGrabber on a background thread. Video frames are copied into a reused wrapper and passed
 * on, and audio goes out as A-law bytes when external audio is on. A watchdog thread compares
 * lastFrameTime with the clock and restarts the grabber after a stall, up to five times before
 * reporting status 1. Binder, network, grabber and watchdog threads share the flag fields, and
 * only stopGrabber is synchronized.
 */
package com.zenlafen;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.zenlafen.stream.AVFrameGrabber;
import com.zenlafen.stream.FrameWrapperAudio;
import com.zenlafen.stream.FrameWrapperVideo;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

public class RTSPClientService extends Service
{
    /**
     * Set by registerCallback, and replaced on each call. reconnect, requestNetwork and the
     * listeners call it directly, so a callback must be registered before startStream.
     */
    private IRemoteRTSPProcessCallback callback;
    /**
     * Reused for every video frame. Its fields are overwritten before each onVideoWrapper call, so
     * it only ever holds the latest frame.
     */
    private FrameWrapperVideo videoWrapper = new FrameWrapperVideo();
    /**
     * Created only when startStream asks for external audio. The audio listener fills it in place
     * before each onAudioWrapper call.
     */
    private FrameWrapperAudio audioWrapper;
    private AVFrameGrabber grabber = null;
    private String rtspUrl;
    private boolean externalAudio = false;
    /**
     * networkRequested is true once requestNetwork has registered networkCallback. networkBound is
     * true once onAvailable has bound the process to a network. stop clears both.
     */
    private boolean networkRequested = false;
    private boolean networkBound = false;
    /**
     * True from a successful open until stopGrabber. stop uses it to decide whether there is a
     * grabber to release, and isStreaming reports it.
     */
    private boolean streaming = false;
    private boolean watchdogActive = false;
    private boolean muted = false;
    private boolean forceAlaw = false;
    /**
     * Wall-clock milliseconds, set by startWatchdog and by every video frame. The watchdog
     * measures its 5-second limit from this value.
     */
    private long lastFrameTime;
    private int retryCount = 0;
    /**
     * The most recent watchdog thread. A loop running on any other thread sees the mismatch and
     * exits.
     */
    private Thread watchdogThread;
    // Restarts the stream when no video frame arrived for more than 5 seconds. Only the thread
    // started last watches: an older one ends when it wakes.
    private Runnable watchdog = new Runnable()
    {
        @Override
        public void run()
        {
            while (watchdogActive && watchdogThread == Thread.currentThread())
            {
                try
                {
                    // An interrupt is only printed. The loop carries on and checks the frame time
                    // as usual.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The check runs every 3 seconds against a 5-second limit, so a stall is acted on
                // between 5 and 8 seconds after the last video frame. Clearing watchdogActive
                // first ends this loop, or reconnect starts a new watchdog thread, which ends it.
                if ((System.currentTimeMillis() - lastFrameTime) > 5000 && watchdogActive && watchdogThread == Thread.currentThread())
                {
                    watchdogActive = false;
                    stopGrabber();
                    reconnect();
                }
            }
        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        // Every client that binds gets the same stub, so they share one stream and one callback
        // slot.
        return binder;
    }

    private IRemoteRTSPProcess.Stub binder = new IRemoteRTSPProcess.Stub()
    {
        @Override
        public void registerCallback(IRemoteRTSPProcessCallback callback) throws RemoteException
        {
            RTSPClientService.this.callback = callback;
        }

        @Override
        public void startStream(String RTSP_URL, boolean useDifferentNetwork, boolean useExternalAudio, boolean forceAlaw) throws RemoteException
        {
            rtspUrl = RTSP_URL;
            // A new start gets its five reconnects again.
            retryCount = 0;
            // The assignment stores the new choice in externalAudio. forceAlaw is updated only
            // when external audio is on, otherwise it keeps the value from an earlier start.
            if ((externalAudio = useExternalAudio)) {
                audioWrapper = new FrameWrapperAudio();
                RTSPClientService.this.forceAlaw = forceAlaw;
            }
            // The watchdog starts before the grabber, so the 5-second window counts from this call
            // and covers the time spent opening.
            if (!useDifferentNetwork)
            {
                startWatchdog();
                startGrabber();
            }
            else
                requestNetwork();
        }
        @Override
        public void stop() throws RemoteException
        {
            // Clearing the flag lets the watchdog loop end within one 3-second sleep without
            // reconnecting. A grabber still opening sees it and stops itself.
            watchdogActive = false;
            if (streaming)
                stopGrabber();
            // A separate network asked for is given back, so that the next start asks again.
            if (networkRequested)
            {
                // Clearing networkBound lets the next onAvailable bind and stream again after a
                // new requestNetwork.
                networkRequested = networkBound = false;
                ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            }
        }
        @Override
        public void setMuted(boolean isMuted) throws RemoteException {
            muted = isMuted;
            // The value is also stored in muted, so a grabber opened later, for example by
            // reconnect, starts with the same setting.
            if (grabber != null)
                grabber.setMuted(isMuted);
        }
        @Override
        public boolean isStreaming() throws RemoteException
        {
            return streaming;
        }
    };

    /**
     * Resetting lastFrameTime gives the new watchdog a full 5 seconds. Replacing watchdogThread
     * retires any older loop at its next wake-up.
     */
    private void startWatchdog()
    {
        watchdogActive = true;
        lastFrameTime = System.currentTimeMillis();
        watchdogThread = new Thread(watchdog);
        watchdogThread.start();
    }

    private void startGrabber()
    {
        // The grabber runs on a thread of its own, so binder calls and the network callback return
        // at once. If open or start throws, the exception is only printed, no frames arrive, and
        // the watchdog retries after its timeout.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The field is set before open, so setMuted and stopGrabber on other threads
                    // can already reach this grabber.
                    grabber = new AVFrameGrabber(rtspUrl);
                    grabber.setFormat("rtsp");
                    grabber.open();
                    // muted is applied once open has returned, carrying any setMuted made before
                    // this grabber existed.
                    grabber.setMuted(muted);
                    streaming = true;
                    grabber.start(videoListener, externalAudio, alawListener, forceAlaw);
                    // A stop while open ran found streaming false and left the grabber to this.
                    if (!watchdogActive)
                        stopGrabber();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronized so the watchdog, binder and grabber threads never stop and release one grabber
     * at the same time. The grabber is nulled at the end, so a second call only clears streaming.
     */
    private synchronized void stopGrabber()
    {
        streaming = false;

        if (grabber != null)
        {
            grabber.stop();

            try
            {
                // Gives the grabber 200 ms after stop before its resources are released.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            grabber.release();
            grabber = null;
        }
    }

    private void reconnect()
    {
        // Reconnects raise retryCount from 0 to 5, so five restarts are tried. The sixth stall
        // without a frame in between reports status 1 and starts no new watchdog, leaving the
        // stream stopped.
        if (retryCount > 4)
        {
            try
            {
                // Status 1 means the retries are used up. Status 0 is the Wi-Fi warning in
                // requestNetwork.
                callback.onStatus(1);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        else
        {

            retryCount++;
            startWatchdog();
            startGrabber();
        }
    }

    private void bindNetwork(Network network)
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // bindProcessToNetwork exists from API 23. Older releases use the static
        // setProcessDefaultNetwork. A null network, as passed by onDestroy, removes the binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cm.bindProcessToNetwork(network);
        else
            ConnectivityManager.setProcessDefaultNetwork(network);
    }

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            // Only the first usable network binds and starts streaming; later onAvailable calls
            // are ignored until stop clears networkBound.
            if (!networkBound && network != null)
            {
                networkBound = true;
                bindNetwork(network);
                startWatchdog();
                startGrabber();
            }
        }
        // Network loss is not handled here. If frames stop arriving, the watchdog timeout is what
        // restarts the stream.
        @Override
        public void onLosing(Network network, int maxMsToLive)
        {

        }
        @Override
        public void onLost(Network network)
        {

        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {

        }
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
        {

        }
    };

    @Override
    public void onDestroy()
    {
        // The watchdog is stopped first, so it cannot reconnect while the grabber is released. The
        // network binding is dropped, and then the process is killed so that every thread it
        // started ends with it.
        watchdogActive = false;
        stopGrabber();
        bindNetwork(null);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void requestNetwork()
    {
        // Status 0 only warns that Wi-Fi is off. The request is still registered, so streaming
        // starts later if a Wi-Fi network becomes available.
        if (!isWifiEnabled())
        {
            try
            {
                callback.onStatus(0);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only a Wi-Fi network with internet capability satisfies the request, and only such a
        // network reaches onAvailable.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest networkRequest = builder.build();
        // One registration per callback: requestNetwork also reports the network it gets.
        cm.requestNetwork(networkRequest, networkCallback);
        networkRequested = true;
    }

    private boolean isWifiEnabled()
    {
        WifiManager manager = (WifiManager)getSystemService(WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    private AVFrameGrabber.VideoFrame videoListener = new AVFrameGrabber.VideoFrame()
    {
        @Override
        public void onVideoFrame(Frame frame)
        {
            // The timestamp and retry reset happen even for a frame without an image, so such
            // frames still keep the watchdog quiet.
            lastFrameTime = System.currentTimeMillis();
            // Frames again: a later stall gets its five reconnects again.
            retryCount = 0;

            if (frame.image != null)
            {
                videoWrapper.width = frame.imageWidth;
                videoWrapper.height = frame.imageHeight;
                // Only plane 0 is copied. Resetting the position copies the whole buffer from its
                // start, and length becomes its byte count. For example, 640x480 at 3 bytes per
                // pixel gives 921600 bytes.
                ByteBuffer bb_video = ((ByteBuffer)frame.image[0]);
                bb_video.position(0);

                videoWrapper.length = bb_video.remaining();
                byte[] b_video = new byte[videoWrapper.length];
                bb_video.get(b_video);

                // A new array is made for each frame, so the payload sent never shares memory with
                // the grabber's buffer.
                videoWrapper.payload = b_video;

                try
                {
                    callback.onVideoWrapper(videoWrapper);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private AVFrameGrabber.AudioFramePCM pcmListener = new AVFrameGrabber.AudioFramePCM()
    {
        @Override
        public void onPcmFrame(Frame frame, int sample_format, int sample_rate, long timestamp)
        {
            if (frame.samples != null)
            {
                audioWrapper.flags = sample_rate;
                audioWrapper.timestamp = timestamp;

                // sample_format holds FFmpeg's AVSampleFormat values
                switch(sample_format)
                {
                    case avutil.AV_SAMPLE_FMT_S16P:
                    case avutil.AV_SAMPLE_FMT_S16:
                    {
                        ShortBuffer sb_audio = (ShortBuffer)frame.samples[0];
                        sb_audio.position(0);

                        int capacity = sb_audio.remaining();

                        audioWrapper.length = capacity * 2;
                        ByteBuffer bb_audio_short = ByteBuffer.allocate(audioWrapper.length);
                        bb_audio_short.position(0);
                        bb_audio_short.asShortBuffer().put(sb_audio);
                        byte[] b_audio_short = new byte[audioWrapper.length];
                        bb_audio_short.get(b_audio_short);

                        audioWrapper.payload = b_audio_short;
                    }
                    break;
                    case avutil.AV_SAMPLE_FMT_S32P:
                    case avutil.AV_SAMPLE_FMT_S32:
                    {
                        IntBuffer ib_audio = (IntBuffer)frame.samples[0];
                        ib_audio.position(0);

                        int capacity = ib_audio.remaining();
                        int[] i_audio = new int[capacity];
                        ib_audio.get(i_audio);

                        short[] s_audio_int = new short[capacity];
                        for (int i = 0; i < capacity; i++)
                            s_audio_int[i] = (short)(i_audio[i] >> 16);

                        audioWrapper.length = capacity * 2;
                        ByteBuffer bb_audio_int = ByteBuffer.allocate(audioWrapper.length);
                        bb_audio_int.position(0);
                        bb_audio_int.asShortBuffer().put(s_audio_int);
                        byte[] b_audio_int = new byte[audioWrapper.length];
                        bb_audio_int.get(b_audio_int);

                        audioWrapper.payload = b_audio_int;
                    }
                    break;
                    case avutil.AV_SAMPLE_FMT_FLTP:
                    case avutil.AV_SAMPLE_FMT_FLT:
                    {
                        FloatBuffer fb_audio = (FloatBuffer)frame.samples[0];
                        fb_audio.position(0);

                        int capacity = fb_audio.remaining();
                        float[] f_audio = new float[capacity];
                        fb_audio.get(f_audio);

                        short[] s_audio_float = new short[capacity];
                        for (int i = 0; i < capacity; i++) {
                            s_audio_float[i] = (short)(f_audio[i] * Short.MAX_VALUE);
                        }

                        audioWrapper.length = capacity * 2;
                        ByteBuffer bb_audio_float = ByteBuffer.allocate(audioWrapper.length);
                        bb_audio_float.position(0);
                        bb_audio_float.asShortBuffer().put(s_audio_float);
                        byte[] b_audio_float = new byte[audioWrapper.length];
                        bb_audio_float.get(b_audio_float);

                        audioWrapper.payload = b_audio_float;
                    }
                    break;
                    case avutil.AV_SAMPLE_FMT_DBLP:
                    case avutil.AV_SAMPLE_FMT_DBL:
                    {
                        DoubleBuffer db_audio = (DoubleBuffer)frame.samples[0];
                        db_audio.position(0);

                        int capacity = db_audio.remaining();
                        double[] d_audio = new double[capacity];
                        db_audio.get(d_audio);

                        short[] s_audio_double = new short[capacity];
                        for (int i = 0; i < capacity; i++) {
                            s_audio_double[i] = (short)(d_audio[i] * Short.MAX_VALUE);
                        }

                        audioWrapper.length = capacity * 2;
                        ByteBuffer bb_audio_double = ByteBuffer.allocate(audioWrapper.length);
                        bb_audio_double.position(0);
                        bb_audio_double.asShortBuffer().put(s_audio_double);
                        byte[] b_audio_double = new byte[audioWrapper.length];
                        bb_audio_double.get(b_audio_double);

                        audioWrapper.payload = b_audio_double;
                    }
                    break;
                    case avutil.AV_SAMPLE_FMT_U8P:
                    case avutil.AV_SAMPLE_FMT_U8:
                    {
                        ByteBuffer bb_audio = ((ByteBuffer)frame.samples[0]);
                        bb_audio.position(0);

                        int capacity = bb_audio.remaining();
                        byte[] b_audio = new byte[capacity];
                        bb_audio.get(b_audio);

                        short[] s_audio_byte = new short[capacity];
                        for (int i = 0; i < capacity; i++)
                            s_audio_byte[i] = (short)(b_audio[i] << 8);

                        audioWrapper.length = capacity * 2;
                        ByteBuffer bb_audio_byte = ByteBuffer.allocate(audioWrapper.length);
                        bb_audio_byte.position(0);
                        bb_audio_byte.asShortBuffer().put(s_audio_byte);
                        byte[] b_audio_byte = new byte[audioWrapper.length];
                        bb_audio_byte.get(b_audio_byte);

                        audioWrapper.payload = b_audio_byte;
                    }
                    break;
                }

                try
                {
                    callback.onAudioWrapper(audioWrapper);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * This is the audio listener given to grabber.start. Encoded bytes are forwarded unchanged,
     * with the sample rate carried in flags.
     */
    private AVFrameGrabber.AudioFrameUALaw alawListener = new AVFrameGrabber.AudioFrameUALaw()
    {
        @Override
        public void onAudioFrame(byte[] frame, int sample_rate, long timestamp)
        {
            // A null frame is dropped without a callback. Audio does not update lastFrameTime, so
            // audio alone cannot hold off the watchdog.
            if (frame != null)
            {
                audioWrapper.flags = sample_rate;
                audioWrapper.timestamp = timestamp;

                audioWrapper.length = frame.length;
                // The grabber's array is passed on directly rather than copied, unlike the video
                // path.
                audioWrapper.payload = frame;

                try
                {
                    callback.onAudioWrapper(audioWrapper);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
}
