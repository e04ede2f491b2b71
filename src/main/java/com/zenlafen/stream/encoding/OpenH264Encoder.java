/*
 * Wraps a native OpenH264 encoder that is reached through static JNI methods. The constructor and
 * setQuality turn the Properties, the quality settings and the two flags into one nativeInit call;
 * setQuality releases the old native encoder first. encodeFrame passes a processed frame's bytes
 * and its millisecond offset from the recording start to nativeEncode. A single-permit semaphore
 * guards that call, so overlapping calls drop frames instead of waiting. The native libraries load
 * when the class is first initialised.
 */
package com.zenlafen.stream.encoding;

import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.FrameState;

import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.joda.time.Instant;

public class OpenH264Encoder {
    /**
     * Kept so that setQuality can run applyProperties again with the same settings.
     */
    private Properties properties;
    private VideoQuality quality;
    /**
     * One permit means at most one nativeEncode call runs at a time through encodeFrame.
     */
    private Semaphore encodeLock = new Semaphore(1);
    private long lastFpsCheck = 0;
    private int frameCounter = 0;
    private boolean frameSkipEnabled;
    private boolean denoiseEnabled;

    public OpenH264Encoder(VideoQuality quality, Properties properties, boolean frameSkipEnabled, boolean denoiseEnabled) {
        this.properties = properties;
        this.quality = quality;
        this.frameSkipEnabled = frameSkipEnabled;
        this.denoiseEnabled = denoiseEnabled;
        applyProperties();
    }

    private void applyProperties() {
        // Boolean keys are false only for the exact string "0", so any other value, including
        // "false", counts as true. Integer keys throw NumberFormatException on non-numeric text.
        boolean intraFrameRate = properties.getProperty("intraFrameRate", "1").equals("0") ? false : true;
        int setintra = Integer.parseInt(properties.getProperty("setintra", "15"));
        int rcMode = Integer.parseInt(properties.getProperty("rcMode", "3"));
        boolean enableBackgroundDetection = properties.getProperty("enableBackgroundDetection", "1").equals("0") ? false : true;
        boolean enableAdaptiveQuant = properties.getProperty("enableAdaptiveQuant", "1").equals("0") ? false : true;
        // Denoise and frame skip come from the constructor flags, not from properties.
        boolean enableDenoise = this.denoiseEnabled;
        boolean enableFrameSkip = this.frameSkipEnabled;
        boolean enableLTR = properties.getProperty("enableLTR", "0").equals("0") ? false : true;
        boolean enableSceneChangeDetect = properties.getProperty("enableSceneChangeDetect", "1").equals("0") ? false : true;
        boolean useCAVLC = properties.getProperty("useCAVLC", "0").equals("0") ? false : true;
        boolean useBaseline = properties.getProperty("useBaseline", "1").equals("0") ? false : true;
        int number_ref = Integer.parseInt(properties.getProperty("numberRef", "1"));
        int maxNalSize = Integer.parseInt(properties.getProperty("maxNalSize", "4"));
        int multipleThreadIdc = Integer.parseInt(properties.getProperty("multipleThreadIdc", "0"));
        int sliceMode = Integer.parseInt(properties.getProperty("sliceMode", "0"));
        int sliceMbNum = Integer.parseInt(properties.getProperty("sliceMbNum", "1"));
        int sliceNum = Integer.parseInt(properties.getProperty("sliceNum", "1"));
        int temporalLayerNum = Integer.parseInt(properties.getProperty("temporalLayerNum", "0"));
        // This value is read from the key enableSPSPPSAddition.
        int SPSPPSAdditionStrategy = Integer.parseInt(properties.getProperty("enableSPSPPSAddition", "1"));
        boolean frameCropping = properties.getProperty("enableFrameCropping", "1").equals("0") ? false : true;
        int longTermReferenceNumber = Integer.parseInt(properties.getProperty("longTermReferenceNumber", "1"));
        int ltrMarkPeriod = Integer.parseInt(properties.getProperty("ltrMarkPeriod", "30"));
        int loopFilterDisableIDC = Integer.parseInt(properties.getProperty("loopFilterDisableIDC", "0"));
        int loopFilterAlphaC0Offset = Integer.parseInt(properties.getProperty("loopFilterAlphaC0Offset", "0"));
        int loopFilterBetaOOffset = Integer.parseInt(properties.getProperty("loopFilterBetaOOffset", "0"));

        // The argument order must match the native declaration. The intraFrameRate flag lands in
        // enableFrameRateCtrl and setintra in Setintra, quality.bitRate fills both bitRate and
        // maxBitRate, and bFrames is fixed at 0.
        nativeInit(quality.resolution.width, quality.resolution.height, quality.frameRate, quality.bitRate, quality.bitRate, 0,
                intraFrameRate, setintra, rcMode, enableBackgroundDetection,
                enableAdaptiveQuant, enableDenoise, enableFrameSkip, enableLTR,
                enableSceneChangeDetect, useCAVLC, useBaseline, quality.qpMin,
                quality.qpMax, number_ref, maxNalSize, multipleThreadIdc,
                sliceMode, sliceMbNum, sliceNum, temporalLayerNum,
                SPSPPSAdditionStrategy, frameCropping, loopFilterDisableIDC, longTermReferenceNumber,
                ltrMarkPeriod, loopFilterAlphaC0Offset, loopFilterBetaOOffset);
    }

    /**
     * Releases the running native encoder before initialising it again at the new quality, with
     * the same properties and flags.
     */
    public void setQuality(VideoQuality videoQuality) {
        this.quality = videoQuality;
        nativeRelease();
        applyProperties();
    }

    /**
     * Returns null when the processed resolution differs from quality's or another thread holds
     * encodeLock; frame.processed and frame.original must be non-null. Otherwise it returns what
     * nativeEncode gives for the processed data.
     */
    public byte[] encodeFrame(FrameState frame, Instant recordingBegunAt) {
        byte[] buffer = null;
        if (!frame.processed.resolution.equals(quality.resolution))
            return buffer;

        if (encodeLock.tryAcquire()) {
            try {
                long now = System.currentTimeMillis();
                buffer = nativeEncode(frame.processed.data, frame.original.elapsedSince(recordingBegunAt));
                // Counts frames in windows of just over a second. The call that opens a new window
                // resets the counter without counting itself, and every other call that gets the
                // lock adds one.
                if (now - lastFpsCheck > 1000) {
                    lastFpsCheck = now;
                    if (frameCounter > 0 && frameCounter < 31) {
                        // fewer than 31 frames in the last second; not acted on
                    }
                    frameCounter = 0;
                } else {
                    frameCounter++;
                }
            } finally {
                encodeLock.release();
            }
        } else {
            // encoder busy, the frame is dropped
        }

        return buffer;
    }

    public void release() {
        nativeRelease();
    }

    static {
        // Runs once when the class is initialised; a missing library throws UnsatisfiedLinkError
        // before any native call can run.
        System.loadLibrary("app264");
        System.loadLibrary("openh264");
        System.loadLibrary("stlport_shared");
    }

    /**
     * The methods are static, so Java passes the native side no handle for each instance.
     */
    static native void nativeInit(int width, int height, float frameRate, int bitRate,
                                  int maxBitRate, int bFrames,
                                  boolean enableFrameRateCtrl,
                                  int Setintra, int rcMode,
                                  boolean enableBackgroundDetection,
                                  boolean enableAdaptiveQuant,
                                  boolean enableDenoise, boolean enableFrameSkipping,
                                  boolean enableLongTermReference,
                                  boolean enableSceneChangeDetect, boolean enableCAVLC,
                                  boolean enableBaseline, int qpMin, int qpMax, int numberRef,
                                  int maxNalSize, int multipleThreadIdc, int sliceMode, int sliceMbNum,
                                  int sliceNum, int temporalLayerNum, int SPSPPSAdditionStrategy,
                                  boolean enableFrameCropping, int loopFilterDisableIDC,
                                  int longTermReferenceNumber, int ltrMarkPeriod,
                                  int loopFilterAlphaC0Offset, int loopFilterBetaOOffset);


    static native void nativeChangeFPS(float frameRate);

    static native byte[] nativeEncode(byte[] data, long timestamp);

    /**
     * Both release and setQuality call this.
     */
    static native void nativeRelease();

}
