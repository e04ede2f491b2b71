/*
 * Opens a media input with FFmpeg, decodes its first video and first audio stream on a background
 * thread, and hands the results to caller callbacks. Video frames are converted to packed BGR24 at
 * the source size and delivered in one reused Frame. Audio frames are resampled to 8000 Hz mono
 * 16-bit and encoded to A-law or mu-law; each encoded chunk is passed on with a nanosecond
 * timestamp. The caller sets options, then calls open(), then start(), and later stop() and
 * release(); the worker thread and those calls share the running and muted flags and every native
 * handle held in fields.
 */
package com.zenlafen.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPicture;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacv.Frame;

public class AVFrameGrabber {

    static {
        // Loads the native FFmpeg libraries once per class load; any failure here is only printed,
        // so it shows up later as errors from the native calls.
        try {
            Loader.load(avutil.class);
            Loader.load(swresample.class);
            Loader.load(avcodec.class);
            Loader.load(avformat.class);
            Loader.load(swscale.class);
            // Registers all codecs, demuxers and muxers so the decoder and input-format lookups in
            // open() can find them.
            avcodec.avcodec_register_all();
            avformat.av_register_all();
            // Sets up networking so the path given to the constructor may also be a network URL.
            avformat.avformat_network_init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Name of the FFmpeg input format to force; left null or empty, open() lets FFmpeg detect the
     * format from the input.
     */
    private String format;

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Read by the worker thread on every audio packet, so it may be toggled while grabbing runs;
     * when set, audio is read but not decoded.
     */
    public void setMuted(boolean isMuted){
        muted = isMuted;
    }

    /**
     * Gets the shared frame field, whose image buffer is overwritten by the next decoded picture,
     * so its pixels must be used or copied before the callback returns.
     */
    public interface VideoFrame {
        void onVideoFrame(Frame frame);
    }

    public interface AudioFramePCM {
        void onPcmFrame(Frame frame, int sampleFormat, int sampleRate, long audioTimestamp);
    }

    /**
     * Encoder, output frame, encoded packet and resampler state for the audio path, created by
     * start() when audio is requested.
     */
    private AVCodecContext encoderContext = null;
    private AVFrame resampledFrame = null;
    private AVPacket encodedPacket = null;
    private SwrContext swrContext = null;

    /**
     * data holds one byte per encoded mono sample, samplerate is the encoder's 8000 Hz, and
     * timestamp is in nanoseconds.
     */
    public interface AudioFrameUALaw {
        void onAudioFrame(byte[] data, int samplerate, long timestamp);
    }

    /**
     * Set by start() and cleared by stop(); the worker loop and both callbacks check it, so after
     * stop() the loop ends at its next pass.
     */
    boolean running = false;

    /* av */
    private String filename;

    AVFormatContext formatContext;

    AVStream videoStream;

    AVCodecContext videoCodecContext;

    /**
     * rawPlanes is the single native BGR24 buffer that backs rgbFrame, and rawBuffers is a Java
     * Buffer view over it that is handed out as the frame image.
     */
    private BytePointer[] rawPlanes;
    BytePointer[] planeBuffers;

    private Buffer[] rawBuffers;
    Buffer[] sampleBuffers;

    AVFrame rawFrame;
    private AVFrame rgbFrame;

    private SwsContext swsContext;

    Frame frame;

    /**
     * One-element out-parameter that the video and the audio decoders both use; it is nonzero when
     * the last decode call produced a complete frame.
     */
    int[] gotPicture;
    private int[] gotPacket;

    /**
     * Byte size of the native AVPacket struct, used to copy a whole packet struct into
     * audioPacket.
     */
    int packetSize;

    /* audio */

    AVStream audioStream;

    AVCodecContext audioCodecContext;

    AVFrame audioFrame;

    /**
     * packet holds what av_read_frame last returned; audioPacket is a copy of an audio packet
     * whose data pointer and size advance as its bytes are decoded.
     */
    AVPacket packet;

    AVPacket audioPacket;

    /**
     * Last audio timestamp in nanoseconds, computed from the count of audio packets seen.
     */
    long audioTimestamp;

    public AVFrameGrabber(String path){
        this.filename = path;
    }

    boolean muted = false;

    /**
     * Must succeed before start(). On an exception, whatever was allocated so far stays held
     * until release().
     */
    public void open() throws Exception{

        // Initialize all av
        if (swsContext != null ) swsContext = null;
        formatContext = new AVFormatContext(null);
        videoCodecContext = null;
        audioCodecContext = null;
        {
            // Both packet structs are allocated on the Java side here and released by release().
            packet = new AVPacket();
            audioPacket = new AVPacket();
        }
        packetSize = packet.sizeof();
        gotPicture = new int[1];

        // Initialize video
        frame = new Frame();

        audioTimestamp = 0;
        // A size of zero means no audio bytes are pending, which makes the first loop pass read a
        // new packet.
        audioPacket.size(0);

        int ret;

        // Open video file
        AVInputFormat f = null;

        // A non-empty format name must be known to FFmpeg, otherwise open() stops here before
        // touching the input.
        if (format != null && format.length() > 0) {
            f = avformat.av_find_input_format(format);

            if (f == null) {
                throw new Exception("av_find_input_format() error: Could not find input format \"" + format + "\".");
            }
        }

        AVDictionary options = new AVDictionary(null);
        // First asks the input to deliver BGR24 pixels, which suits capture devices that accept
        // this option.
        avutil.av_dict_set(options, "pixel_format", "bgr24", 0);

        if (avformat.avformat_open_input(formatContext, filename, f, options) < 0) {
            // On failure the option is removed and the open is retried once with FFmpeg choosing
            // the pixel format; only the second error is reported.
            avutil.av_dict_set(options, "pixel_format", null, 0); // Reset to autodetect, then try again
            ret = avformat.avformat_open_input(formatContext, filename, f, options);
            if (ret < 0) {
                throw new Exception("avformat_open_input() error " + ret + ": Could not open input \"" + filename
                        + "\". (Has setFormat() been called?)");
            }
        }
        // The dictionary is freed only when the open succeeded, since each failure throws before
        // this line.
        avutil.av_dict_free(options);

        // Retrieve stream information
        ret = avformat.avformat_find_stream_info(formatContext, (PointerPointer)null);
        if (ret < 0) {
            throw new Exception("avformat_find_stream_info() error " + ret + ": Could not find stream information.");
        }

        // Dump information about file onto standard error
        avformat.av_dump_format(formatContext, 0, filename, 0);

        // Find the first audio and video stream
        audioStream = videoStream = null;
        // Keeps only the first video and the first audio stream; further streams of either kind
        // are never decoded, and their packets are read and skipped.
        int nb_streams = formatContext.nb_streams();
        for (int streamIndex = 0; streamIndex < nb_streams; streamIndex++) {
            AVStream st = formatContext.streams(streamIndex);
            AVCodecContext streamCodec = st.codec();

            if (videoStream == null && streamCodec.codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                videoStream = st;
                videoCodecContext = streamCodec;
            } else if (audioStream == null && streamCodec.codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
                audioStream = st;
                audioCodecContext = streamCodec;
            }
        }

        if (videoStream != null) {

            // The decoder comes from the stream's own codec context, which is opened in place, so
            // videoCodecContext later gives the decoded width, height and pixel format.
            AVCodec codec = avcodec.avcodec_find_decoder(videoCodecContext.codec_id());
            if (codec == null) {
                throw new Exception("avcodec_find_decoder() error: Unsupported video format or codec not found: "
                        + videoCodecContext.codec_id() + ".");
            }

            // Open video codec
            AVDictionary options1 = new AVDictionary(null);
            ret = avcodec.avcodec_open2(videoCodecContext, codec, options1);
            if (ret < 0) {
                throw new Exception("avcodec_open2() error " + ret + ": Could not open video codec.");
            }
            avutil.av_dict_free(options1);

            // Hack to correct wrong frame rates that seem to be generated by some codecs
            if (videoCodecContext.time_base().num() > 1000 && videoCodecContext.time_base().den() == 1) {
                // A time base such as 30000/1 becomes 30000/1000.
                videoCodecContext.time_base().den(1000);
            }

            // Allocate video frame and an AVFrame structure for the RGB image
            rawFrame = avutil.av_frame_alloc();
            if (rawFrame == null) {
                throw new Exception("av_frame_alloc() error: Could not allocate raw picture frame.");
            }
            rgbFrame = avutil.av_frame_alloc();
            if (rgbFrame == null) {
                throw new Exception("av_frame_alloc() error: Could not allocate RGB picture frame.");
            }

            // Determine required buffer size and allocate buffer
            int width = videoCodecContext.width();
            int height = videoCodecContext.height();
            int fmt = avutil.AV_PIX_FMT_BGR24;
            // BGR24 takes three bytes per pixel, so 640x480 gives 640 * 480 * 3 = 921600 bytes.
            int size = avcodec.avpicture_get_size(fmt, width, height);

            // The buffer is allocated with av_malloc and freed with av_free in release().
            rawPlanes = new BytePointer[]{new BytePointer(avutil.av_malloc(size)).capacity(size)};
            rawBuffers = new Buffer[]{rawPlanes[0].asBuffer()};
            // Points rgbFrame's data and linesize at the buffer; for BGR24 a 640-pixel row gets a
            // linesize of 1920.
            avcodec.avpicture_fill(new AVPicture(rgbFrame), rawPlanes[0], fmt, width, height);

            rgbFrame.format(fmt);
            rgbFrame.width(width);
            rgbFrame.height(height);


        }

        // The audio decoder is opened even when start() is later called without audio.
        if (audioStream != null) {
            AVCodec codec = avcodec.avcodec_find_decoder(audioCodecContext.codec_id());
            if (codec == null) {
                throw new Exception("avcodec_find_decoder() error: Unsupported audio format or codec not found: "
                        + audioCodecContext.codec_id() + ".");
            }

            // Open audio codec
            AVDictionary options1 = new AVDictionary(null);
            ret = avcodec.avcodec_open2(audioCodecContext, codec, options1);
            if (ret < 0) {
                throw new Exception("avcodec_open2() error " + ret + ": Could not open audio codec.");
            }
            avutil.av_dict_free(options1);

            // Allocate audio frame
            audioFrame = avutil.av_frame_alloc();
            if (audioFrame == null) {
                throw new Exception("av_frame_alloc() error: Could not allocate audio frame.");
            }
        }
    }

    /**
     * Converts the decoded rawFrame into rgbFrame and fills frame to describe it; the caller must
     * have had a picture decoded into rawFrame first.
     */
    final void convertVideoFrame() throws Exception {
        frame.imageWidth = videoCodecContext.width();
        frame.imageHeight = videoCodecContext.height();
        // Reuses the cached scaler while source size and pixel format stay the same; output size
        // equals input size, so it only converts pixels.
        swsContext = swscale.sws_getCachedContext(swsContext,
                videoCodecContext.width(), videoCodecContext.height(),
                videoCodecContext.pix_fmt(), frame.imageWidth, frame.imageHeight,
                avutil.AV_PIX_FMT_BGR24, swscale.SWS_BILINEAR, null, null, (DoublePointer) null);
        if (swsContext == null) {
            throw new Exception("sws_getCachedContext() error: Cannot initialize the conversion context.");
        }
        // Converts every row of the source, from 0 to the codec height, into rgbFrame's buffer.
        swscale.sws_scale(swsContext, new PointerPointer(rawFrame), rawFrame.linesize(),
                0, videoCodecContext.height(), new PointerPointer(rgbFrame), rgbFrame.linesize());
        frame.imageStride = rgbFrame.linesize(0);
        frame.image = rawBuffers;
        // Exposes only the filled rows: with height 480 and stride 1920 the limit is 921600 bytes.
        frame.image[0].limit(frame.imageHeight * frame.imageStride);
    }


    /**
     * Encoder settings are fixed: 8000 Hz mono signed 16-bit in, one byte per sample out, so 64000
     * bit/s equals 8000 * 8.
     */
    private void initAudioEncoder(boolean useAlaw) {

        {
            final AVCodec codec = avcodec.avcodec_find_encoder(
                    useAlaw ? avcodec.AV_CODEC_ID_PCM_ALAW : avcodec.AV_CODEC_ID_PCM_MULAW);
            encoderContext = avcodec.avcodec_alloc_context3(codec);
            encoderContext.bit_rate(64000);
            encoderContext.sample_rate(8000);
            encoderContext.channels(1);
            encoderContext.channel_layout(avutil.AV_CH_LAYOUT_MONO);
            encoderContext.sample_fmt(avutil.AV_SAMPLE_FMT_S16);
            // The return value is not checked, so a failure here shows only later in the encode
            // call.
            avcodec.avcodec_open2(encoderContext, codec, (AVDictionary) null);


        }

        {
            encodedPacket = new AVPacket();
            gotPacket = new int[1];

        }
    }

    /**
     * Output format, rate and layout come from the encoder and input values from the decoder;
     * layouts are derived from channel counts alone.
     */
    private void initResampler(AVCodecContext inputContext, AVCodecContext outputContext) {
        // here we set the input and output sample rates, channel layouts
        // and sample formats
        swrContext = swresample.swr_alloc_set_opts(null,
                avutil.av_get_default_channel_layout(outputContext.channels()),
                outputContext.sample_fmt(),
                outputContext.sample_rate(),
                avutil.av_get_default_channel_layout(inputContext.channels()),
                inputContext.sample_fmt(),
                inputContext.sample_rate(),
                0, null);

        // Must run before the first swr_convert; all settings above take effect only after this
        // call.
        swresample.swr_init(swrContext);
    }


    /**
     * Allocates the frame that receives resampled audio, with sample buffers sized for nb_samples
     * in the given format.
     */
    private void allocResampledFrame(int nb_samples, long channelLayout, int sampleFormat, int sampleRate) {
        resampledFrame = avutil.av_frame_alloc();
        resampledFrame.nb_samples(nb_samples);
        resampledFrame.channel_layout(channelLayout);
        resampledFrame.format(sampleFormat);
        resampledFrame.sample_rate(sampleRate);
        // Alignment 0 lets FFmpeg choose the buffer alignment for the current CPU.
        avutil.av_frame_get_buffer(resampledFrame, 0);
    }

    /**
     * Requires a successful open(); returns at once, and all decoding and every callback happen on
     * a new thread.
     */
    public void start(
            final VideoFrame videoFrameCallback,
            final boolean doAudio,
            final AudioFrameUALaw uaLawAudioFrameCallback,
            final boolean useAlaw) {

        running = true;

        // set up ualaw encoder
        if (doAudio) {

            // The encoder is set up before the resampler because initResampler reads the encoder's
            // format, rate and channels.
            initAudioEncoder(useAlaw);
            if (audioCodecContext != null && encoderContext != null) {
                initResampler(audioCodecContext, encoderContext);
            }
        }
        // start grabbing frames
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        // Counts audio packets, muted ones included, and drives the audio
                        // timestamp below.
                        long audioBufferSamplesCounter = 0;
                        // keep on grabbing as long as we are still running
                        int resampledFrameSamples = 0;

                        while (running) {
                            // loop over each frame pulled from the grabber

                            // release previous frame data
                            frame.samples = null;
                            // Drops the reference to the shared image buffer before each pass;
                            // convertVideoFrame sets it again for a new picture.
                            frame.image = null;

                            // pull a frame from the grabber once the audio packet's rest is
                            // decoded, after giving back the last one; the input's end or a read
                            // error ends the loop
                            if (audioPacket.size() <= 0) {
                                // The previous packet is unreferenced only when a new one is about
                                // to be read, because audioPacket may still point into its data.
                                avcodec.av_packet_unref(packet);
                                if (avformat.av_read_frame(formatContext, packet) < 0) break;
                            }

                            // check for video frame
                            if (videoStream != null && packet != null && packet.stream_index() == videoStream.index()) {
                                // Decode video frame
                                int len = avcodec.avcodec_decode_video2(videoCodecContext, rawFrame, gotPicture, packet);
                                // A decoder may consume a packet without producing a picture, in
                                // which case gotPicture stays zero and no callback is made.
                                if (len >= 0 && gotPicture[0] != 0) {

                                    // process the frame
                                    try {
                                        convertVideoFrame();
                                        // Checked again so no callback fires after stop() has
                                        // cleared the flag.
                                        if (running) {
                                            videoFrameCallback.onVideoFrame(frame);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }


                            // check for audio frames
                            if (doAudio && audioStream != null && packet != null && packet.stream_index() == audioStream.index()) {

                                // Counted before the muted check, so timestamps keep advancing
                                // while audio is muted.
                                audioBufferSamplesCounter++; // for timestamp

                                if (muted) {
                                    // Skips decoding entirely, the rest of a packet too. continue
                                    // goes on to read the next packet.
                                    audioPacket.size(0);
                                    continue;
                                }

                                // decode samples from the audio packet into a frame
                                if (audioPacket.size() <= 0)
                                    BytePointer.memcpy(audioPacket, packet, packetSize);
                                // Returns the bytes consumed; audioFrame receives the decoded
                                // samples and gotPicture reports whether a full frame came out.
                                int len = avcodec.avcodec_decode_audio4(audioCodecContext, audioFrame, gotPicture, audioPacket);
                                if (len <= 0) {
                                    audioPacket.size(0);
                                    continue; // get more
                                } else {
                                    // Advances past the consumed bytes, so a packet holding
                                    // several audio frames is decoded over several passes before
                                    // the next packet is read.
                                    audioPacket.data(audioPacket.data().position(len));
                                    audioPacket.size(audioPacket.size() - len);
                                }
                                // Bytes were consumed but no frame is complete yet; the loop goes
                                // on with the rest of audioPacket or a new packet.
                                if (gotPicture[0] == 0)
                                    continue; // get more

                                // Scales the sample count from the decoder rate to the encoder
                                // rate, rounding up: 1024 samples at 44100 Hz give 1024 * 8000 /
                                // 44100 = 185.76, so 186.
                                int nb_samples_out = (int) avutil.av_rescale_rnd(audioFrame.nb_samples(), encoderContext.sample_rate(), audioCodecContext.sample_rate(), 3);


                                // Allocated again whenever a decoded frame gives more output
                                // samples than the frame holds.
                                if (nb_samples_out > resampledFrameSamples) {
                                    avutil.av_frame_free(resampledFrame);
                                    allocResampledFrame(nb_samples_out, encoderContext.channel_layout(), encoderContext.sample_fmt(), encoderContext.sample_rate());
                                    resampledFrameSamples = nb_samples_out;
                                }

                                // Returns the number of samples per channel written to
                                // resampledFrame, which may be fewer than nb_samples_out.
                                int samples = swresample.swr_convert(swrContext,
                                        resampledFrame.data(),
                                        nb_samples_out,
                                        audioFrame.data(),
                                        audioFrame.nb_samples());


                                // converts the frame to a byte buffer

                                if (samples > 0) {
                                    // Encode audio samples, only those the resampler wrote
                                    resampledFrame.nb_samples(samples);
                                    int ret;
                                    ret = avcodec.avcodec_encode_audio2(encoderContext, encodedPacket, resampledFrame, gotPacket);
                                    // Only a zero return with a produced packet leads to a
                                    // callback; any other result drops this chunk of audio.
                                    if (ret == 0) {
                                        if (gotPacket[0] != 0) {

                                            // After 10 audio packets with 186 output samples each,
                                            // pts is 1860 samples.
                                            final long pts = audioBufferSamplesCounter * nb_samples_out;
                                            // Converts samples to nanoseconds: 1860 samples at
                                            // 8000 Hz give 1000000000 * 1860 / 8000 = 232500000
                                            // ns.
                                            audioTimestamp = 1000000000L * pts / encoderContext.sample_rate();

                                            BytePointer bp = encodedPacket.data();
                                            // A-law and mu-law take one byte per mono sample, so
                                            // samples bytes are one encoded frame.
                                            bp = bp.position(0).limit(samples);
                                            // Wraps the native packet bytes without copying; the
                                            // copy into output follows.
                                            ByteBuffer buffer = bp.asBuffer();
                                            // Copied into a Java array so the callback's data is
                                            // not tied to encodedPacket, which is given back.
                                            byte[] output = new byte[buffer.remaining()];
                                            buffer.get(output);
                                            // The encoded packet is unreferenced once its bytes
                                            // are copied so the next encode call can fill it.
                                            avcodec.av_packet_unref(encodedPacket);

                                            if (running) {
                                                uaLawAudioFrameCallback.onAudioFrame(output, encoderContext.sample_rate(), audioTimestamp);
                                            }

                                        }

                                    }
                                }
                            }

                        }


                    }
                }
        ).start();
    }

    /**
     * Only clears the flag; the worker thread ends at its next loop check or at end of input, and
     * native state stays held until release().
     */
    public void stop() {
        running = false;

    }

    /**
     * Frees packets, frames, the encoder, the input, the scaler and the resampler, setting each
     * field to null; errors are printed and not thrown.
     */
    public void release() {

        try {
            // free codec and format contexts

            if (packet != null) {
                // A packet's data is freed only when it still holds bytes; zero-size packets are
                // dropped as Java objects only.
                if (packet.size() > 0) {
                    avcodec.av_free_packet(packet);
                }
                packet = null;
            }

            if (audioPacket != null) {
                if (audioPacket.size() > 0) {
                    avcodec.av_free_packet(audioPacket);
                }
                audioPacket = null;
            }

            if (encodedPacket != null) {
                if (encodedPacket.size() > 0) {
                    avcodec.av_free_packet(encodedPacket);
                }
                encodedPacket = null;
            }

            // Frees the BGR24 buffer allocated in open() with av_free, matching its av_malloc.
            if (rawPlanes != null) {
                for (BytePointer p : rawPlanes) {
                    avutil.av_free(p);
                }
                rawPlanes = null;
            }

            if (planeBuffers != null) {
                for (BytePointer p : planeBuffers) {
                    avutil.av_free(p);
                }
                planeBuffers = null;
            }
            if (rgbFrame != null) {
                avutil.av_frame_free(rgbFrame);
                rgbFrame = null;
            }
            if (rawFrame != null) {
                avutil.av_frame_free(rawFrame);
                rawFrame = null;
            }

            // free the audio stuff
            if (audioFrame != null) {
                avutil.av_frame_free(audioFrame);
                audioFrame = null;
            }
            if (resampledFrame != null) {
                avutil.av_frame_free(resampledFrame);
                resampledFrame = null;
            }

            // Close the audio encoder
            if (encoderContext != null) {
                // The encoder is closed only if avcodec_open2 left it open.
                if (avcodec.avcodec_is_open(encoderContext) > 0) {
                    avcodec.avcodec_close(encoderContext);
                }
                encoderContext = null;
            }
            // free format context handle
            if (formatContext != null && !formatContext.isNull()) {
                // Closes the input and frees the format context, which also frees the streams and
                // their codec contexts owned by it.
                avformat.avformat_close_input(formatContext);
                formatContext = null;
            }

            // The scaler exists only after at least one video frame was converted.
            if (swsContext != null) {
                swscale.sws_freeContext(swsContext);
                swsContext = null;
            }

            // free audio resampler
            if (swrContext != null) {
                // The resampler exists only if start() was called with audio and an audio stream
                // was found.
                swresample.swr_free(swrContext);
                swrContext = null;
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
