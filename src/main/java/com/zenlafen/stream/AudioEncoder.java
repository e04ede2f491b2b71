package com.zenlafen.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.zenlafen.stream.packetizing.AbstractPacketizer;
import com.zenlafen.stream.recording.VideoRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads PCM from AudioRecord on its own thread and feeds it to a MediaCodec encoder. Only the
 * latest encoded output is kept as a Sample, along with the latest output format.
 */
public class AudioEncoder extends AbstractPacketizer implements Runnable {
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;

    private Thread mThread;
    private boolean running;

    private AudioRecord mRecord;
    private MediaCodec mendec;
    private MediaCodec.BufferInfo mBufferInfo;

    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private FileOutputStream mFOS;
    private int mBufferSize;
    private Context mContext;
    private MediaFormat mFormat;
    private VideoRecorder.Sample mSample;

    public MediaFormat getFormat() {
        return mFormat;
    }

    public VideoRecorder.Sample getSample() {
        return mSample;
    }

    /**
     * Queues buf once, then loops until an output buffer has been drained, none is ready once buf
     * is queued, or running is cleared. Synchronized so only one thread queues and drains the codec
     * at a time.
     */
    private synchronized void encodeBuffer(ByteBuffer buf, int buffer_length){

        boolean can_interrupt = false;

        while (running && !can_interrupt) {

            // Timeout is in microseconds, so 5 ms. A buf already queued is not queued again.
            int inputBufferIndex = buf.hasRemaining() ? mendec.dequeueInputBuffer(5000) : -1;
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuf = mInputBuffers[inputBufferIndex];

                inputBuf.clear();
                inputBuf.put(buf);

                // Presentation time is in microseconds, taken from the monotonic clock.
                mendec.queueInputBuffer(inputBufferIndex, 0, buffer_length, System.nanoTime() / 1000, 0);

            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Starting at INFO_OUTPUT_FORMAT_CHANGED forces the loop below to dequeue at least
            // once.
            int outputBufferIndex = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;

            // wait past output format changes, remembering the new format
            while (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputBufferIndex = mendec.dequeueOutputBuffer(bufferInfo, 5000);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mFormat = mendec.getOutputFormat();
                }
            }

            // Nothing ready yet: the codec hands it out on a later call.
            if (outputBufferIndex < 0 && !buf.hasRemaining()) can_interrupt = true;

            while (outputBufferIndex >= 0) {
                ByteBuffer encodedData = mOutputBuffers[outputBufferIndex];

                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                // Copied out because the codec reuses the buffer once it is released below.
                byte[] data = new byte[encodedData.remaining()];
                encodedData.get(data);
                encodedData = ByteBuffer.wrap(data);

                // Each output buffer replaces the previous sample. Only the last one is kept.
                mSample = new VideoRecorder.Sample(encodedData, true, bufferInfo);
                mendec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mendec.dequeueOutputBuffer(bufferInfo, 5000);
                // Draining ends once no output is ready within 5 ms.
                if (outputBufferIndex < 0) can_interrupt = true;
            }
        }
    }

    /**
     * Stops capture before release(), which joins the recording thread, then frees the codec and
     * the recorder.
     */
    public void stop(){
        running = false;
        mRecord.stop();
        release();
    }

    public void release(){
        if(mFOS != null){
            try {
                mFOS.flush();
                mFOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(mThread != null){
            try {
                // The inherited input channel, when one was set, is closed before the thread is
                // interrupted and joined.
                if (inputChannel != null) inputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
            mendec.stop();
            mendec.release();
            mRecord.release();
        }
    }

    @Override
    public void run() {
        running = true;
        mRecord.startRecording();

        try {
            mFOS = new FileOutputStream(new File(mContext.getExternalCacheDir(), "temp_audio"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ByteBuffer buf = ByteBuffer.allocateDirect(mBufferSize);
        while (running) {
            buf.clear();
            int buf_size = mRecord.read(buf, mBufferSize);
            if(AudioRecord.ERROR_INVALID_OPERATION != buf_size){
                // read() into the direct buffer does not move its position. Setting the position
                // and then flipping makes bytes 0 to buf_size readable.
                buf.position(buf_size);
                buf.flip();
                encodeBuffer(buf, buf_size);
            }
            else {
                // On ERROR_INVALID_OPERATION the loop waits 100 ms and retries. An interrupt
                // during the wait ends the loop.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Mono 16-bit PCM from the microphone into an AAC-LC encoder; start() begins capture on the
     * encoder's own thread.
     */
    public AudioEncoder(Context context) throws IOException {
        super(0);
        mContext = context;
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mBufferSize);
        mendec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mendec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mendec.start();
        mInputBuffers = mendec.getInputBuffers();
        mOutputBuffers = mendec.getOutputBuffers();
        mThread = new Thread(this, "Audio encoder");
    }

    public void start() {
        mThread.start();
    }
}
