package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * A service that sends command to the camera to start and stop streaming video to the client device.
 */
public class PreviewService extends IntentService {

    public static final String logTag = PreviewService.class.getSimpleName();

    public PreviewService() {
        super("GoPro Preview Service");
    }

    /**
     * This is where the action take place for the service that processes commands to streaming video
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // What command is being executed?
        int operationCode = intent.getIntExtra("extra_op_code", -1);
        // If there's a result receiver, that means we need to return a result back to the caller
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
        // An unknown guid or an unrecognised op code does nothing and sends no result.
        String guid = intent.getStringExtra("extra_guid");
        GoProCamera camera = CameraCollection.getInstance().findByGuid(guid);
        if (camera != null) {
            switch (operationCode) {
                // start preview
                case 1: {
                    // Code 5 is sent after the start request and 6 after the stop request,
                    // whatever setPreviewEnabled did. A null receiver gets nothing.
                    camera.getControlGateway().setPreviewEnabled(camera, true);
                    if (resultReceiver != null) {
                        resultReceiver.send(5, null);
                    }
                    break;
                }

                // stop preview
                case 2: {
                    camera.getControlGateway().setPreviewEnabled(camera, false);
                    if (resultReceiver != null) {
                        resultReceiver.send(6, null);
                    }
                    break;
                }
            }
        }
    }
}
