/*
 * Records encoded video, plus audio when an audio encoder is given, into MP4 files on a dedicated
 * handler thread. start stores the encoders and posts a runnable that re-posts itself every 10 ms;
 * each run takes at most one new sample, video before audio, by comparing each encoder's latest
 * sample with the one last seen. Once the needed formats are known, a muxer is opened on a new
 * file from RecordingAuthority and later samples are written to their tracks. When
 * RecordingAuthority refuses the current file, the muxer is closed, partCutListener is notified
 * and the next sample opens a new file.
 */
package com.zenlafen.stream.recording;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenlafen.TmlApplication;
import com.zenlafen.stream.AudioEncoder;
import com.zenlafen.stream.encoding.MediaCodecEncoder;
import com.zenlafen.util.RecordingAuthority;
import com.zenlafen.util.SimpleSingleListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaMuxer is available from API level 18.
 */
@TargetApi(18)
public class VideoRecorder
{
    private static final String logTag = VideoRecorder.class.getSimpleName();

    /**
     * A sample is either encoded data with its BufferInfo and a track flag, or an end-of-stream
     * marker with no data, which only createEndOfStream builds.
     */
    public static class Sample
    {
        public boolean endOfStream = false;
        public ByteBuffer data = null;
        public boolean audio = false;
        public MediaCodec.BufferInfo info = null;

        private Sample()
        {
            endOfStream = true;
        }

        public Sample(ByteBuffer data, boolean audio, MediaCodec.BufferInfo info)
        {
            this.data   = data;
            this.audio  = audio;
            this.info   = info;
        }

        public static Sample createEndOfStream()
        {
            return new Sample();
        }
    }

    /**
     * Notified each time a file is closed because RecordingAuthority refused it, not when stop
     * closes the file.
     */
    private SimpleSingleListener partCutListener;

    private TmlApplication application;

    public AudioEncoder audioEncoder;

    private MediaCodecEncoder videoEncoder;

    private HandlerThread muxThread;
    private Handler muxHandler;

    private MediaMuxer muxer;
    /**
     * audioTrackIndex is only assigned when an audio encoder exists, so audio samples are only
     * expected in that case.
     */
    private int audioTrackIndex;
    private int videoTrackIndex;

    private File outputFile;

    /**
     * Runs on the mux thread and re-posts itself even when no new sample was found; only the
     * end-of-stream marker stops it.
     */
    private Runnable muxRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Sample nextSample = nextSample();

            if (nextSample != null)
            {
                // End of stream: stop polling
                if (nextSample.endOfStream) return;

                // MediaMuxer needs every track added before start. The video track format is known
                // only after the encoder's first output, and so is the audio one, so the muxer is
                // created lazily once both are. Samples polled before then are dropped.
                if (videoEncoder != null && videoEncoder.getOutputFormat() != null && muxer == null
                        && (audioEncoder == null || audioEncoder.getFormat() != null))
                {
                    try
                    {
                        startMuxer(RecordingAuthority.newVideoFile("mp4"));
                    }
                    catch (IOException e)
                    {
                        // If the file cannot be opened, muxer stays null and the next sample tries
                        // again with a new file.
                        e.printStackTrace();
                    }
                }

                if (muxer != null)
                {
                    int trackIndex = nextSample.audio ? audioTrackIndex : videoTrackIndex;
                    muxer.writeSampleData(trackIndex, nextSample.data, nextSample.info);
                    Log.v(logTag, "sample written");

                    RecordingAuthority recordingAuthority = application.recordingAuthority;
                    // Checked after every write, so a file can end between any two samples.
                    if (!recordingAuthority.canRecord(outputFile))
                    {
                        stopMuxer();

                        if (partCutListener != null) {
                            partCutListener.onTriggered();
                        }
                    }
                }
            }
            muxHandler.postDelayed(this, 10);
        }
    };

    /**
     * Compared by identity against what the encoders return, and touched only on the mux thread.
     */
    private Sample lastVideoSample  = null;
    private Sample lastAudioSample  = null;

    /**
     * Guards only the recording flag, not the muxer or encoder fields.
     */
    private final Object lock = new Object();

    private boolean recording = false;

    /**
     * A second start while recording only logs; the muxer is not created here but later, on the
     * mux thread.
     */
    public void start(TmlApplication app, MediaCodecEncoder videoEncoder, AudioEncoder audioEncoder, SimpleSingleListener partCutListener) throws IOException
    {
        synchronized (lock)
        {
            if (recording) Log.w(logTag, "Video was told to start while already started");
            else
            {
                recording           = true;
                this.videoEncoder   = videoEncoder;
                this.audioEncoder   = audioEncoder;
                this.application    = app;
                this.partCutListener = partCutListener;

                startMuxThread();

                Log.i(logTag, String.format("Video recorder started, with%s audio.", (audioEncoder != null) ? "" : "out"));
            }
        }
    }

    public void stop()
    {
        synchronized (lock)
        {
            if (!recording)
            {
                Log.w(logTag, "Video was told to stop while already stopped");
                return;
            }
            recording = false;
        }
        // The mux thread is joined first so the runnable cannot touch the muxer while it is
        // stopped here. The lock is not held while joining: the runnable takes it in isRecording.
        stopMuxThread();
        // Closing the muxer also runs the media scan and enforceMaxSize, but only if a file was
        // actually opened.
        stopMuxer();

        Log.i(logTag, "Video recorder stopped");
    }

    public boolean isRecording()
    {
        synchronized (lock)
        {
            return recording;
        }
    }

    private void startMuxer(File outFile) throws IOException
    {
        outputFile = outFile;

        // Any existing file at the new path is deleted first; a failed delete is only logged.
        if (outputFile.exists()) {
            Log.i(logTag, "Output file already exists, removing...");
            if (outputFile.delete()) {
                Log.i(logTag, "Output file deleted");
            } else {
                Log.w(logTag, "Output file failed to delete!");
            }

        }

        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // The audio track is added before the video one, and both must be added before
        // muxer.start.
        if (audioEncoder != null) audioTrackIndex = muxer.addTrack(audioEncoder.getFormat());

        videoTrackIndex = muxer.addTrack(videoEncoder.getOutputFormat());

        muxer.start();
    }

    private void startMuxThread()
    {
        muxThread = new HandlerThread("Mux Thread");
        muxThread.start();

        muxHandler = new Handler(muxThread.getLooper());
        muxHandler.post(muxRunnable);
    }

    private void stopMuxer()
    {
        // Setting muxer to null makes a second call a no-op. If stop throws, the exception is
        // logged and reported, and release still runs.
        if (muxer != null)
        {
            try
            {
                muxer.stop();
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }

            muxer.release();
            muxer = null;

            scanMediaFile();

            RecordingAuthority recordingAuthority = application.recordingAuthority;
            recordingAuthority.enforceMaxSize(application);
        }
    }

    private void stopMuxThread()
    {
        // quit stops the looper so the runnable is not run again, and join waits for any run in
        // progress to finish.
        muxThread.quit();
        muxThread.interrupt();

        try
        {
            muxThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private void scanMediaFile()
    {
        // Asks the media scanner to index the finished file; the callback only logs the result.
        MediaScannerConnection.scanFile(application, new String[]{ outputFile.getAbsolutePath() }, null,
            new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                Log.i("MediaScanner", "Scanned " + path + ":");
                Log.i("MediaScanner", "-> uri=" + uri);
            }
        });
    }

    private Sample nextVideoSample()
    {
        Sample sample = videoEncoder.getLastSample();

        // Returns null when the encoder still reports the same object as last time, so each sample
        // is written once.
        if (sample != lastVideoSample) lastVideoSample = sample;
        else sample = null;

        return sample;
    }

    private Sample nextAudioSample()
    {
        Sample sample = null;

        if (audioEncoder != null)
        {
            sample = audioEncoder.getSample();

            if (sample != lastAudioSample) lastAudioSample = sample;
            else sample = null;
        }

        return sample;
    }

    private Sample nextSample()
    {
        Sample sample = null;

        // After stop clears recording, the end-of-stream marker is returned, which ends the
        // runnable's polling.
        if (isRecording())
        {
            sample = nextVideoSample();

            if (sample == null) sample = nextAudioSample();
        }
        else sample = Sample.createEndOfStream();

        return sample;
    }

}
