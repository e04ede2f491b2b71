package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ConnectivityManagerHelper;
import com.torterex.wsdk.domain.camera.network.WolMagicPacket;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Sends camera commands as HTTP GET requests under the gpControl path on the camera address. Each
 * boolean send method reports success only for a status code in the 200 range.
 */
public class GpControlHttpCommandSender extends HttpSenderBase {
    public static final String TAG = GpControlHttpCommandSender.class.getSimpleName();

    private final String baseUrl;
    private final WolMagicPacket wolPacket;
    private final IHttpClient httpClient;

    private final ConnectivityManagerHelper connectivityHelper;

    GpControlHttpCommandSender(final Context context, final String ipAddress, final String macAddress, final IHttpClient httpClient) {
        super(ipAddress);
        // Command paths are appended straight after this base, so it ends with a slash, and
        // requestRaw strips one leading slash from each path.
        this.baseUrl = "http://" + ipAddress + "/gp/gpControl/";
        // Wake-on-LAN packet sent to port 9
        this.wolPacket = new WolMagicPacket(macAddress, ipAddress, 9);
        this.httpClient = httpClient;

        connectivityHelper = ConnectivityManagerHelper.getInstance(context);
        // The wifi network is requested as soon as a sender is built; isConnected releases it.
        connectivityHelper.requestWifiNetwork();
    }

    public <T> HttpResponse<T> executeRequest(String url, int connectTimeout, int readTimeout, IHttpResponseHandler<T> responseHandler) throws IOException {
        // The url is a format string that receives the ip address, so a literal '%' in it must be
        // written as "%%". Locale.US keeps formatting independent of the device locale.
        return httpClient.request(String.format(Locale.US, url, ipAddress), connectTimeout, readTimeout, responseHandler);
    }

    /**
     * Issue GoPro setting/value commands over http.
     *
     * @param name setting name
     * @param value setting value
     * @return success status
     */
    public boolean setSetting(final String name, final int value) {
        return sendSettingForPair(name, value).first;
    }

    /**
     * Send a Command GET request to the URL.
     *
     * @param command command that will be sent by URL
     * @return true if the response has successful status code
     */
    public boolean sendCommand(final String command) {
        return sendGet(command).first;
    }

    /**
     * Send a Command GET request to the URL with timeout parameter
     *
     * @param command command that will be sent by URL
     * @param timeout timeout to be using during the request
     * @return true if the response has successful status code
     */
    public boolean sendCommandWithTimeout(String command, int timeout) {
        return requestAndCheck(command, timeout).first;
    }

    /**
     * Creates a GET request based on the base url and endpoint, and stores response in a
     * CameraHttpResponse
     *
     * @param command command endpoints to add to base url
     * @return CameraHttpResponse to hold response code and body data
     */
    public CameraHttpResponse requestResponse(String command) {
        return requestResponseWithTimeout(command, 2000);
    }

    /**
     * Creates a GET request based on the base url and endpoint, and stores response in a
     * CameraHttpResponse
     *
     * @param command command endpoints to add to base url
     * @param timeout timeout in millis to use during the request
     * @return CameraHttpResponse to hold response code and body data
     */
    public CameraHttpResponse requestResponseWithTimeout(String command, int timeout) {
        CameraHttpResponse result;
        try {
            Pair<byte[], Integer> raw = requestRaw(command, timeout);
            result = new CameraHttpResponse(raw.second, raw.first);
        } catch (SocketTimeoutException | ConnectException e) {
            result = CameraHttpResponse.FAILURE;
        } catch (Exception e) {
            // Any other error fails too, but is not FAILURE, which LocalWifiCommand takes for the
            // camera leaving the network it was told to change.
            result = new CameraHttpResponse(-1, new byte[0]);
        }
        return result;
    }

    @Override
    public <T> CameraCommandResult<T> execute(final ICameraCommand<T> command) {
        return command.executeHttp(this);
    }

    @Override
    public void finish() {
        connectivityHelper.releaseWifiNetwork();
    }

    /**
     * Issue GoPro setting/value commands over http.
     *
     * @param name setting name
     * @param value setting value
     * @return success status
     */
    public boolean sendGetWithValue(String name, String value) {
        return sendGetWithValueAndTimeout(name, value, 2000);
    }

    /**
     * Issue GoPro setting/value commands over http.
     *
     * @param name setting name
     * @param value setting value
     * @param timeout timeout in millis to use during the request
     * @return success status
     */
    public boolean sendGetWithValueAndTimeout(String name, String value, int timeout) {
        // The value is added to the query as given, so name "x" with value "1" requests "x?p=1".
        return requestAndCheck(name + "?p=" + value, timeout).first;
    }

    /**
     * Sends a command through the http client's exec request instead of the gpControl base url.
     *
     * @param value command to send
     * @return success status
     */
    public boolean sendSimpleCommand(String value) {
        return sendWithTimeouts(value, 5000, 5000);
    }

    /**
     * Sends a command through the http client's exec request.
     *
     * @param value command to send
     * @return success status
     */
    public boolean sendWithTimeouts(String value, int connectTimeout, int readTimeout) {
        try {
            this.httpClient.sendGpExec(ipAddress, value, connectTimeout, readTimeout);
            return true;
        } catch (IOException | StatusResponseException e) {
            return false;
        }
    }

    /**
     * Issue GoPro setting/value commands over http.
     *
     * @param name setting name
     * @param value setting value
     * @return success status and response code
     */
    public Pair<Boolean, Number> sendSettingForPair(String name, int value) {
        // Settings travel as path segments: name "foo" with value 3 requests "foo/3" under the
        // base url.
        return sendGet(name + "/" + value);
    }

    /**
     * Fetch GoPro control info (advanced status and settings info) over http
     *
     * @return response holding the gpControl body
     */
    public HttpResponse<byte[]> fetchGpControlInfo() throws IOException {
        // This endpoint uses port 8080 and has no trailing slash, unlike baseUrl.
        String url = "http://" + ipAddress + ":8080/gp/gpControl";
        return httpClient.request(url, 5000,
                5000, new IHttpResponseHandler<byte[]>() {
                    @Override
                    public byte[] parse(InputStream content) {
                        return toBytes(content);
                    }

                    public byte[] toBytes(InputStream responseStream) {
                        // The body is read as text and turned back into bytes with the platform
                        // default charset.
                        return GPStreamUtil.streamToString(responseStream).getBytes();
                    }
                });
    }

    public void sendWakeOnLan() throws IOException {
        String packet = wolPacket.wake();
        Log.debug(TAG, "WOL packet sent to: " + packet);
    }

    /**
     * Maps a mode group to its numeric gpControl group value; any group outside these six gives
     * -1.
     */
    public static int getGroupValue(final CameraModes.ModeGroup group) {
        final int value;
        switch (group) {
            case Video:
                value = 0;
                break;
            case Photo:
                value = 1;
                break;
            case Multishot:
                value = 2;
                break;
            case Broadcast:
                value = 3;
                break;
            case Playback:
                value = 4;
                break;
            case Setup:
                value = 5;
                break;
            default:
                value = -1;
        }

        return value;
    }

    /**
     * Mode values are unique only within a group (Video and Photo both give 0), so a mode is
     * identified only by its group value and mode value together, as findMode does.
     */
    public static int getModeValue(final CameraModes mode) {
        final int value;
        switch (mode) {
            case Video:
            case Photo:
            case Burst:
            case Settings:
            case Playback:
                value = 0;
                break;
            case TimeLapse:
            case ContinuousShot:
            case VideoTimeLapse:
                value = 1;
                break;
            case NightLapse:
            case Night:
            case VideoPlusPhoto:
                value = 2;
                break;
            case Looping:
                value = 3;
                break;
            default:
                value = -1;
                break;
        }

        return value;
    }

    private static EnumSet<CameraModes> getModesInGroup(final CameraModes.ModeGroup group) {
        final EnumSet<CameraModes> result = EnumSet.noneOf(CameraModes.class);
        for (final CameraModes mode : CameraModes.values()) {
            if (mode.getGroup() == group) {
                result.add(mode);
            }
        }

        return result;
    }

    /**
     * Takes the first group whose value matches; an unmatched group value leaves None. A pair that
     * matches no mode gives Unknown.
     */
    public static CameraModes findMode(final int groupValue, final int modeValue) {
        // Check group value.
        CameraModes.ModeGroup group = CameraModes.ModeGroup.None;
        for (final CameraModes.ModeGroup item : CameraModes.ModeGroup.values()) {
            if (getGroupValue(item) == groupValue) {
                group = item;
                break;
            }
        }

        // EnumSet iterates in declaration order, so if two modes in a group share a value, the one
        // declared first wins.
        for (final CameraModes mode : getModesInGroup(group)) {
            if (getModeValue(mode) == modeValue) {
                return mode;
            }
        }

        return CameraModes.Unknown;
    }

    /**
     * Issue GET command with path
     *
     * @param path Url endpoint, use / to separate path sections
     */
    private Pair<Boolean, Number> sendGet(String path) {
        return requestAndCheck(path, 2000);
    }

    private Pair<Boolean, Number> requestAndCheck(String url, int timeout) {
        Pair<byte[], Integer> raw;
        try {
            // Any exception here is reported as status 500, so callers always get a code, and that
            // code reads as failure.
            raw = requestRaw(url, timeout);
        } catch (Exception e) {
            raw = Pair.create(new byte[0], 500);
        }
        boolean isSuccessful = isSuccessCode(raw.second);
        Log.info(TAG, isSuccessful ? "Success" : "Fail");

        return new Pair<>(isSuccessful, raw.second);
    }

    /**
     * Issue GET command with path
     *
     * @param path    Url endpoint, use / to separate path sections
     * @param timeout how long to wait for a response to get returned
     */
    private Pair<byte[], Integer> requestRaw(String path, int timeout) throws
            SocketTimeoutException, ConnectException, Exception {
        Pair<byte[], Integer> result;
        if (path == null) {
            // A null path gives status 400 and makes no request.
            result = Pair.create(new byte[0], 400);
        } else {
            // Only one leading slash is removed; "//x" still becomes "/x".
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            String url = baseUrl + path;
            Log.info(TAG, "Sending GET to: " + url);
            result = httpClient.requestBytes(url, timeout);
        }
        return result;
    }

    private boolean isSuccessCode(final Number code) {
        // Integer division keeps the hundreds digit: 204 / 100 = 2 is success, 302 / 100 = 3 is
        // not.
        return code.intValue() / 100 == 2;
    }

    @Override
    public boolean canHandle(final String command) {
        return CommandConfig.getWifiCommands().contains(command);
    }
}
