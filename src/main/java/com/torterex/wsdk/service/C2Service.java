/*
 * Executes camera control requests that arrive as intents, one at a time on the IntentService
 * worker thread. It looks up the camera named by the "camera_guid" extra, then dispatches on
 * "op_code" to a setting change, a shutter toggle, mode cycling, a mode or mode-group change,
 * power, or the Wi-Fi access point state. On the main path it reports the outcome twice: as a
 * local broadcast that carries the request extras and a result code, and, if the caller supplied
 * one, through its ResultReceiver. Code 1 means success, 2 means missing or invalid input, and 3
 * means failure or an unknown camera.
 */
package com.torterex.wsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.setting.ChangeSettingCommand;

/**
 * Runs camera control operations off the main thread and broadcasts the result of each one.
 */
public class C2Service extends IntentService {

    public static final String logTag = C2Service.class.getSimpleName();

    /**
     * Creates the service; intents are redelivered if the process is restarted.
     */
    public C2Service() {
        super("C2 Service");
        // Because intents are redelivered, a command that was interrupted by process death can be
        // executed a second time.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //prepare our response intent, send back extras so the listener knows what request this repsonds to
        Intent responseIntent = new Intent("com.torterex.wsdk.action.c2.RESULT");
        responseIntent.putExtra("response_request_intent", intent.getExtras());

        //Get the camera we need to work with, if we can't find it report a failure and return.
        String guid = intent.getStringExtra("camera_guid");
        GoProCamera camera = CameraCollection.getInstance().findByGuid(guid);
        // The facade is built before the null check. Only operation 1 consults it.
        final CameraFacade facade = new CameraFacade(this, camera);
        // A missing guid is a caller error and throws. An unknown guid is reported to broadcast
        // listeners with code 3 and a message, and no ResultReceiver is called.
        if (camera == null) {
            if (guid == null) {
                throw new IllegalArgumentException("You need to pass a camera guid to the C2 service");
            } else {
                responseIntent.putExtra("response_result", 3);
                responseIntent.putExtra("response_result_message", "CameraCollection does not contain a camera with guid: " + guid);
                localBroadcastManager.sendBroadcast(responseIntent);
                return;
            }
        }

        GpControlGateway controlGateway = camera.getControlGateway();
        // Starting from FAILURE means an op_code that matches no case is broadcast as code 3 with
        // FAILURE's error message. This includes the default -1 used when the extra is absent.
        CameraCommandResult result = CameraCommandResult.FAILURE;
        int operationCode = intent.getIntExtra("op_code", -1);

        switch (operationCode) {
            // change setting
            case 1: {
                //make sure we have all valid inputs
                String commandString = intent.getStringExtra("command_string");
                // These early returns broadcast code 2 with no message and skip the
                // ResultReceiver.
                if (TextUtils.isEmpty(commandString)) {
                    responseIntent.putExtra("response_result", 2);
                    localBroadcastManager.sendBroadcast(responseIntent);
                    return;
                }

                // The default -1 also stands for "absent", so a missing value and any supplied
                // negative value are both rejected.
                int value = intent.getIntExtra("command_value_int", -1);
                if (value < 0) {
                    responseIntent.putExtra("response_result", 2);
                    localBroadcastManager.sendBroadcast(responseIntent);
                    return;
                }

                // When controls are unavailable no command is sent and result stays FAILURE, so
                // the request ends with code 3.
                if (facade.isControlsAvailable()) {
                    result = camera.execute(new ChangeSettingCommand(commandString, value));
                } else {
                    responseIntent.putExtra("response_result_message", "Camera unable to change settings right now. Check CameraFacade#isControlsAvailable before sending command.");
                }
                break;
            }
            // toggle shutter
            case 2: {
                Log.d(logTag, "Sent shutter");
                // Sends the opposite of the camera's current shutter state. Repeated requests
                // alternate only if that state is refreshed between them.
                result = controlGateway.setShutter(!camera.isShutterOn());
                break;
            }
            // cycle to the next mode
            case 3: {
                Log.d(logTag, "Sent mode");
                result = controlGateway.changeMode(nextMode(camera.getMode()));
                break;
            }
            // change mode
            case 4: {
                // If the extra is missing, getSerializableExtra returns null, and the cast passes
                // that null on to changeMode.
                result = controlGateway.changeMode((CameraModes) intent.getSerializableExtra("mode_enum"));
                break;
            }
            // change mode group
            case 5: {
                result = controlGateway.changeModeGroup((CameraModes.ModeGroup) intent.getSerializableExtra("mode_group_enum"));
                break;
            }
            // set power
            case 6: {
                // This key check is needed because getBooleanExtra cannot tell a missing value
                // from its default. For power, a missing value throws instead of picking a state.
                if (!intent.getExtras().containsKey("command_value_bool")) {
                    throw new IllegalArgumentException("Set Power command requires a boolean value extra: EXTRA_OPERATION_VALUE_BOOL");
                }

                boolean isOn = intent.getBooleanExtra("command_value_bool", true);
                result = controlGateway.setPower(isOn);
                Log.d(logTag, "set power - " + isOn + ", result - " + result.isSuccess());
                break;
            }
            case 7: {
                // Unlike set power, a missing boolean here silently defaults to false.
                result = camera.getSetupGateway().setWifiApState(intent.getBooleanExtra("command_value_bool", false));
                break;
            }
        }

        boolean isSuccess = result.isSuccess();
        if (!isSuccess) {
            responseIntent.putExtra("response_result_message", result.getErrorMessage());
        }
        // The same code goes to the broadcast and to the receiver: 1 when the command succeeded, 3
        // otherwise.
        int resultCode = isSuccess ? 1 : 3;
        responseIntent.putExtra("response_result", resultCode);
        localBroadcastManager.sendBroadcast(responseIntent);
        // The receiver gets the original request extras, not the response intent. An extra of the
        // wrong type throws only after the broadcast has already been sent.
        if (intent.hasExtra("result_receiver")) {
            Parcelable resultReceiverExtra = intent.getParcelableExtra("result_receiver");
            if (resultReceiverExtra instanceof ResultReceiver) {
                ResultReceiver receiver = (ResultReceiver) resultReceiverExtra;
                receiver.send(resultCode, intent.getExtras());
            } else {
                throw new IllegalArgumentException("Expecting type " + ResultReceiver.class.getSimpleName() + " for extra: EXTRA_RESULT_RECEIVER");
            }
        }
    }

    /**
     * Cycles Video to Photo to Burst to TimeLapse. TimeLapse, and any mode not listed, maps back
     * to Video. For example, Burst returns TimeLapse.
     */
    private CameraModes nextMode(CameraModes currentMode) {
        switch (currentMode) {
            case Video: {
                return CameraModes.Photo;
            }
            case Photo: {
                return CameraModes.Burst;
            }
            case Burst: {
                return CameraModes.TimeLapse;
            }
            default:
                return CameraModes.Video;
        }
    }
}
