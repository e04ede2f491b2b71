/*
 * Fetches the camera's GpControl info over HTTP and turns the response body into a
 * CameraDefinition. fetchDefinition starts a recursive retry chain at attempt 1. Each attempt asks
 * the sender for the info and requires a 2xx status. It then hands the body bytes to the shared
 * CameraDefinitionHelper together with the stored context and label lookup. A non-2xx status, a
 * socket timeout, a ConnectException or a NeedsRetryException from parsing costs a one-second
 * sleep and another attempt, up to three attempts.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.util.Log;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class InitHelperGpControl {
    private static final String tag = InitHelperGpControl.class.getSimpleName();
    private final CameraDefinitionHelper definitionHelper;
    private final Context context;
    private final ILabelLookup labelLookup;

    public InitHelperGpControl(Context context, ILabelLookup labelLookup) {
        this.context = context;
        // A null lookup is replaced by ILabelLookup.EMPTY, so parsing always receives a non-null
        // lookup.
        this.labelLookup = labelLookup == null ? ILabelLookup.EMPTY : labelLookup;
        this.definitionHelper = new CameraDefinitionHelper();
    }


    /**
     * Returns the parsed definition, or null when all three attempts failed or an IOException or
     * InterruptedException left the retry chain.
     */
    public CameraDefinition fetchDefinition(GpControlHttpCommandSender httpClient) {
        CameraDefinition definition = null;
        try {
            definition = fetchDefinitionWithRetry(httpClient, 1);
        } catch (InterruptedException | IOException e) {
        }

        if (definition == null || !isValid(definition)) {

        }
        return definition;
    }

    private CameraDefinition fetchDefinitionWithRetry(GpControlHttpCommandSender httpClient, int retryCount)
            throws InterruptedException, IOException {
        CameraDefinition definition;

        // Counts 1 to 3 each make one fetch; count 4 ends the chain with null. Trace: failures at
        // 1, 2 and 3 each sleep one second before recursing, so an unreachable camera costs about
        // three seconds before null comes back.
        if (retryCount > 3) {
            definition = null;
        } else {
            try {
                //Http access to GpControl for camera definition
                HttpResponse<byte[]> response = httpClient.fetchGpControlInfo();
                // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 404 / 100
                // = 4 and 500 / 100 = 5 go to the retry path.
                if (response.getResponseCode() / 100 != 2) { //if response code first number is not equal to 2(2xx series)
                    throw new CameraDefinitionHelper.NeedsRetryException();
                }
                definition = parseDefinition(response.getBody());
            } catch (CameraDefinitionHelper.NeedsRetryException | SocketTimeoutException | ConnectException e) {
                Log.d(InitCameraCommand.LOG_TAG, "gpControl fetch settings - timeout exception. Is camera off?");
                // An interrupt during this sleep propagates as InterruptedException instead of
                // continuing the retries.
                Thread.sleep(1000);
                definition = fetchDefinitionWithRetry(httpClient, retryCount + 1);
            }
        }
        return definition;
    }

    private CameraDefinition parseDefinition(byte[] body) throws CameraDefinitionHelper.NeedsRetryException {
        return definitionHelper.createCameraDefinition(context, new ByteArrayInputStream(body), labelLookup, null);
    }

    private boolean isValid(CameraDefinition definition) {
        return false;
    }
}
