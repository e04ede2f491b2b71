/*
 * JNI side of com.zenlafen.stream.encoding.OpenH264Encoder: one OpenH264 encoder for the process,
 * set up by nativeInit, fed I420 frames by nativeEncode (which returns the Annex-B bytes) and torn
 * down by nativeRelease.
 */
#include <jni.h>
#include <string.h>
#include <wels/codec_api.h>

static ISVCEncoder *encoder;
static int picWidth, picHeight;

static void release(void) {
    if (encoder) {
        (*encoder)->Uninitialize(encoder);
        WelsDestroySVCEncoder(encoder);
        encoder = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_zenlafen_stream_encoding_OpenH264Encoder_nativeInit(
        JNIEnv *env, jclass cls, jint width, jint height, jfloat frameRate, jint bitRate,
        jint maxBitRate, jint bFrames, jboolean enableFrameRateCtrl, jint setIntra, jint rcMode,
        jboolean enableBackgroundDetection, jboolean enableAdaptiveQuant, jboolean enableDenoise,
        jboolean enableFrameSkipping, jboolean enableLongTermReference,
        jboolean enableSceneChangeDetect, jboolean enableCAVLC, jboolean enableBaseline,
        jint qpMin, jint qpMax, jint numberRef, jint maxNalSize, jint multipleThreadIdc,
        jint sliceMode, jint sliceMbNum, jint sliceNum, jint temporalLayerNum,
        jint spsPpsAdditionStrategy, jboolean enableFrameCropping, jint loopFilterDisableIDC,
        jint longTermReferenceNumber, jint ltrMarkPeriod, jint loopFilterAlphaC0Offset,
        jint loopFilterBetaOOffset) {
    SEncParamExt p;
    release();
    if (WelsCreateSVCEncoder(&encoder) != 0 || !encoder) {
        encoder = NULL;
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "OpenH264 encoder not created");
        return;
    }
    (*encoder)->GetDefaultParams(encoder, &p);
    /* OpenH264 codes no B frames, so bFrames has nothing to set. */
    p.iUsageType = CAMERA_VIDEO_REAL_TIME;
    p.iPicWidth = width;
    p.iPicHeight = height;
    p.fMaxFrameRate = frameRate;
    p.iTargetBitrate = bitRate;
    p.iMaxBitrate = maxBitRate;
    p.iRCMode = enableFrameRateCtrl ? (RC_MODES) rcMode : RC_OFF_MODE;
    p.uiIntraPeriod = setIntra;
    p.bEnableBackgroundDetection = enableBackgroundDetection;
    p.bEnableAdaptiveQuant = enableAdaptiveQuant;
    p.bEnableDenoise = enableDenoise;
    p.bEnableFrameSkip = enableFrameSkipping;
    p.bEnableLongTermReference = enableLongTermReference;
    p.bEnableSceneChangeDetect = enableSceneChangeDetect;
    p.iEntropyCodingModeFlag = enableCAVLC ? 0 : 1;
    p.iMinQp = qpMin;
    p.iMaxQp = qpMax;
    p.iNumRefFrame = numberRef;
    p.uiMaxNalSize = maxNalSize;
    p.iMultipleThreadIdc = multipleThreadIdc;
    p.iTemporalLayerNum = temporalLayerNum;
    p.eSpsPpsIdStrategy = (EParameterSetStrategy) spsPpsAdditionStrategy;
    p.bEnableFrameCroppingFlag = enableFrameCropping;
    p.iLoopFilterDisableIdc = loopFilterDisableIDC;
    p.iLTRRefNum = longTermReferenceNumber;
    p.iLtrMarkPeriod = ltrMarkPeriod;
    p.iLoopFilterAlphaC0Offset = loopFilterAlphaC0Offset;
    p.iLoopFilterBetaOffset = loopFilterBetaOOffset;
    p.iSpatialLayerNum = 1;
    p.sSpatialLayers[0].iVideoWidth = width;
    p.sSpatialLayers[0].iVideoHeight = height;
    p.sSpatialLayers[0].fFrameRate = frameRate;
    p.sSpatialLayers[0].iSpatialBitrate = bitRate;
    p.sSpatialLayers[0].iMaxSpatialBitrate = maxBitRate;
    p.sSpatialLayers[0].uiProfileIdc = enableBaseline ? PRO_BASELINE : PRO_MAIN;
    p.sSpatialLayers[0].sSliceArgument.uiSliceMode = (SliceModeEnum) sliceMode;
    p.sSpatialLayers[0].sSliceArgument.uiSliceNum = sliceNum;
    p.sSpatialLayers[0].sSliceArgument.uiSliceMbNum[0] = sliceMbNum;
    p.sSpatialLayers[0].sSliceArgument.uiSliceSizeConstraint = maxNalSize;
    if ((*encoder)->InitializeExt(encoder, &p) != cmResultSuccess) {
        WelsDestroySVCEncoder(encoder);
        encoder = NULL;
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "OpenH264 refused the encoder parameters");
        return;
    }
    picWidth = width;
    picHeight = height;
}

JNIEXPORT void JNICALL Java_com_zenlafen_stream_encoding_OpenH264Encoder_nativeChangeFPS(
        JNIEnv *env, jclass cls, jfloat frameRate) {
    if (encoder)
        (*encoder)->SetOption(encoder, ENCODER_OPTION_FRAME_RATE, &frameRate);
}

/* Null when there is no encoder, the frame is short, or the encoder skipped it. */
JNIEXPORT jbyteArray JNICALL Java_com_zenlafen_stream_encoding_OpenH264Encoder_nativeEncode(
        JNIEnv *env, jclass cls, jbyteArray data, jlong timestamp) {
    SSourcePicture pic;
    SFrameBSInfo info;
    jbyteArray out = NULL;
    jbyte *yuv;
    int rv, i, j, size = 0, offset = 0;

    if (!encoder || (*env)->GetArrayLength(env, data) < picWidth * picHeight * 3 / 2)
        return NULL;
    yuv = (*env)->GetByteArrayElements(env, data, NULL);
    memset(&pic, 0, sizeof(pic));
    memset(&info, 0, sizeof(info));
    pic.iColorFormat = videoFormatI420;
    pic.iPicWidth = picWidth;
    pic.iPicHeight = picHeight;
    pic.iStride[0] = picWidth;
    pic.iStride[1] = pic.iStride[2] = picWidth / 2;
    pic.pData[0] = (unsigned char *) yuv;
    pic.pData[1] = pic.pData[0] + picWidth * picHeight;
    pic.pData[2] = pic.pData[1] + picWidth * picHeight / 4;
    pic.uiTimeStamp = timestamp;
    rv = (*encoder)->EncodeFrame(encoder, &pic, &info);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
    if (rv != cmResultSuccess || info.eFrameType == videoFrameTypeSkip)
        return NULL;

    for (i = 0; i < info.iLayerNum; i++)
        for (j = 0; j < info.sLayerInfo[i].iNalCount; j++)
            size += info.sLayerInfo[i].pNalLengthInByte[j];
    if (size == 0)
        return NULL;
    out = (*env)->NewByteArray(env, size);
    for (i = 0; i < info.iLayerNum; i++) {
        int layerSize = 0;
        for (j = 0; j < info.sLayerInfo[i].iNalCount; j++)
            layerSize += info.sLayerInfo[i].pNalLengthInByte[j];
        (*env)->SetByteArrayRegion(env, out, offset, layerSize,
                                   (const jbyte *) info.sLayerInfo[i].pBsBuf);
        offset += layerSize;
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_zenlafen_stream_encoding_OpenH264Encoder_nativeRelease(
        JNIEnv *env, jclass cls) {
    release();
}
