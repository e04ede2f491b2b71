/*
 * Talks to a camera over HTTP on the wifi network: URLs are built from the base address, the port
 * and a session token, and the camera answers with byte bodies that ByteReader parses in a fixed
 * field order into CamFields, SettingState, ConnectionFlags or plain maps. The session token is
 * fetched from /bacpac/sd on first use and cached for every later request. Commands go through
 * sendRawCommandWithTimeout, which reports whether the body's first byte is 0 together with the
 * HTTP code. The constructor requests the wifi network and finish releases it, so finish must be
 * called once the sender is no longer used.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ConnectivityManagerHelper;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The ipAddress used throughout is the camera address passed to HttpSenderBase in the constructor.
 */
public class LegacyCameraCommandSender extends HttpSenderBase {

    /**
     * One shared (false, 0) result for a null group or any exception, so an HTTP code of 0 means
     * no response was read.
     */
    private static final Pair<Boolean, Number> DEFAULT_RESULT = new Pair<>(false, 0);
    public static final String TAG = LegacyCameraCommandSender.class.getSimpleName();
    private final IHttpClient httpClient;
    private final int port;
    /**
     * Stays null until getSessionToken first succeeds; a failed request leaves it null, so the
     * next call tries again.
     */
    private String sessionToken;
    /**
     * Includes the port, unlike the bacpac/cv URL in getBacPacCv, which uses the bare address.
     */
    private String baseUrl = null;
    /**
     * Only read by getVideosUrlFormat; the default 0 selects the /videos/DCIM form.
     */
    private int cameraModel;
    private final ConnectivityManagerHelper connectivityHelper;

    LegacyCameraCommandSender(Context context, String cameraIpAddress, int port, IHttpClient httpClient) {
        super(cameraIpAddress);
        this.httpClient = httpClient;
        this.port = port;

        baseUrl = "http://" + cameraIpAddress + ":" + port;

        connectivityHelper = ConnectivityManagerHelper.getInstance(context);
        // The network requested here is released in finish().
        connectivityHelper.requestWifiNetwork();
    }

    public <T> HttpResponse<T> sendRequest(String urlFmtStr, int connectTimeout, int readTimeout, IHttpResponseHandler<T> handler) throws IOException {
        return httpClient.request(String.format(Locale.US, urlFmtStr, ipAddress), connectTimeout, readTimeout, handler);
    }

    public void setCameraModel(int cameraModel) {
        this.cameraModel = cameraModel;
    }

    /**
     * Returns a format string for sendRequest rather than a finished URL; model 1 uses /videos and
     * every other model uses /videos/DCIM.
     */
    public String getVideosUrlFormat() {
        String urlFormat;

        if (cameraModel == 1) {
            urlFormat = "http://%1$s:8080/videos";
        } else {
            urlFormat = "http://%1$s:8080/videos/DCIM";
        }

        return urlFormat;
    }

    /**
     * Timeouts are rethrown to the caller, while any other request failure, or a status byte other
     * than KIND_NONE, gives null. No session token is sent here.
     */
    public SettingState getBacPacCv() throws SocketTimeoutException, ConnectTimeoutException {
        SettingState info = new SettingState();

        byte[] response;
        try {
            response = sendGet("http://" + ipAddress + "/bacpac/cv");
        } catch (Exception e) {
            Log.debug(TAG, "bacpac cv error: "+e.toString());

            // sendGet declares Exception, so each timeout type is cast back and rethrown on its
            // own to fit this method's narrower throws clause.
            if (e instanceof SocketTimeoutException) {
                throw (SocketTimeoutException) e;
            } else if (e instanceof ConnectTimeoutException) {
                throw (ConnectTimeoutException) e;
            } else {
                info = null;
            }
            return info;
        }

        ByteReader br = new ByteReader(response);

        // The first byte is a status byte; the fields after it are read in wire order, so adding
        // or moving a read shifts every later field.
        if ((br.readByte()) != ByteReader.KIND_NONE) {
            info = null;
        } else {
            info.setQuality(br.readShort());
            info.setMode(br.readShort());
            info.setTypeCode(br.readString(2));
            info.setWidth(br.readShort());
            info.setHeight(br.readShort());
            info.setDepth(br.readShort());
            info.setCount(br.readShort());
            info.setLevel(br.readShort());
            info.setSpeed(br.readShort());
            info.setGain(br.readShort());
            info.setUrl(br.readString(6));
            info.setLabel(br.readPrefixedString());
        }

        return info;
    }

    /**
     * Unlike the other getters, a failed request or a non-2xx code propagates to the caller
     * instead of returning null. A status byte other than KIND_NONE still gives null.
     */
    public ConnectionFlags getBacPacSe() throws Exception {
        ConnectionFlags info = new ConnectionFlags();

        byte[] response;
        try {
            response = sendGet(baseUrl + "/bacpac/se?t=" + getSessionToken());
            handleResponse(response, "BacPac SE");
        } catch (Exception e) {
            throw e;
        }

        ByteReader br = new ByteReader(response);

        // The fifteen shorts must be read in this exact order to match the body layout.
        if ((br.readByte()) != ByteReader.KIND_NONE) {
            info = null;
        } else {
            info.setBacPacBatteryLevel(br.readShort());
            info.setTimeoutMs(br.readShort());
            info.setRetryCount(br.readShort());
            info.setWifiLevel(br.readShort());
            info.setChannel(br.readShort());
            info.setPriority(br.readShort());
            info.setFlags(br.readShort());
            info.setLevel(br.readShort());
            info.setCameraOn(br.readShort());
            info.setEnabled(br.readShort());
            info.setCameraReady(br.readShort());
            info.setPaired(br.readShort());
            info.setVisible(br.readShort());
            info.setCameraAttached(br.readShort());
            info.setBossReady(br.readShort());
        }

        return info;
    }

    // Read CamFields from camera/cv.
    public CamFields getCameraInfo() {
        // fields is assigned only after a full parse, so both a request failure and a bad status
        // byte return null.
        CamFields fields = null;
        CamFields info = new CamFields();

        byte[] response;
        try {
            response = sendGet(baseUrl + "/camera/cv?t=" + getSessionToken());
        } catch (Exception e) {
            Log.debug(GoProCamera.TAG, "Legacy camera info fail: "+e.toString());
            return fields;
        }

        ByteReader br = new ByteReader(response);
        if ((br.readByte()) == ByteReader.KIND_NONE) {
            info.setProtocolVersion(br.readShort());
            info.setCameraModel(br.readShort());
            info.setFirmwareVersion(br.readPrefixedString());
            info.setCameraName(br.readPrefixedString());
            fields = info;
        }
        return fields;
    }

    /**
     * Shares the leading block with the settings response: parseCamFields reads it, and this
     * method then keeps reading from the same reader position for the status-only fields. It
     * returns null on request failure or a bad status byte.
     */
    public CamFields getCameraStatus() {
        CamFields fields = null;
        byte[] response;
        try {
            response = sendGet(baseUrl + "/camera/sx?t=" + getSessionToken());
        } catch (Exception e) {
            return fields;
        }

        ByteReader br = new ByteReader(response);
        fields = parseCamFields(br);
        if (fields != null) {
            Map<String, Number> map = fields.getSettingsMap();
            map.put("camera/SS", br.readShort());
            map.put("camera/BU", br.readShort());
            map.put("camera/CS", br.readShort());
            map.put("camera/WB", br.readShort());
            map.put("camera/BR", br.readShort());
            map.put("camera/PN", br.readShort());
            map.put("camera/LO", br.readShort());
            map.put("camera/PS", br.readShort());
            map.put("camera/BX", br.readShort());
            map.put("camera/TS", br.readShort());
            map.put("video_loop_counter", br.readLong());
            map.put("external_battery", br.readShort());
            // Each flag entry stores its mask value rather than 1, for example 0x20 for
            // camera_3D_incompatible when that bit is set.
            byte data = br.nextByte();
            map.put("camera_3D_incompatible", 0x20 & data);
            map.put("camera_3D_ready", 0x10 & data);
            map.put("bombie_attached", 0x08 & data);
            map.put("lcd_attached", 0x04 & data);
            map.put("is_boradcasting", 0x02 & data);
            map.put("is_uploading", 0x01 & data);
            map.put("camera/LV", br.readShort());
            map.put("camera/LN", br.readShort());
            map.put("camera/LS", br.readShort());
            map.put("camera/VV", br.readShort());
            map.put("camera/FS", br.readShort());
            data = br.nextByte();
            // This byte packs two-bit fields: bits 2-3 give SP, bits 0-1 give GA, and bits 4-5
            // decide setModeBitsClear. For example, 0x1B gives SP 2, GA 3 and mode bits 1, so the
            // flag is false. Masking with 3 keeps only those bits, so the sign extension of a
            // negative byte does not change the results.
            map.put("camera/SP", (data >> 2) & 3);
            map.put("camera/GA", ((data >> 0) & 3));
            fields.setModeBitsClear(((data >> 4) & 3) == 0);
            map.put("camera/EV", br.readShort());
        }
        return fields;
    }

    /**
     * Returns only the common block that parseCamFields reads, or null when the request fails or
     * the status byte is bad.
     */
    public CamFields getCameraSettings() {
        CamFields fields = null;

        byte[] response;
        try {
            response = sendGet(baseUrl + "/camera/se?t=" + getSessionToken());
        } catch (Exception e) {
            return fields;
        }

        ByteReader br = new ByteReader(response);
        fields = parseCamFields(br);

        return fields;
    }

    /**
     * Returns null when the status byte is not KIND_NONE. Otherwise it consumes the common fields
     * in a fixed order and leaves the reader just after them, which getCameraStatus depends on.
     * Each call makes a fresh ArrayMap for the settings.
     */
    private CamFields parseCamFields(ByteReader br) {
        CamFields info = new CamFields();
        long videoSpaceLongValue;
        short shortValue;

        if ((br.readByte()) != ByteReader.KIND_NONE) {
            return null;
        } else {
            Map<String, Number> map = new ArrayMap<>();
            info.setSettingsMap(map);
            info.setCameraMode(br.readShort());
            map.put("camera/MM", br.readShort());
            map.put("camera/DM", br.readShort());
            map.put("camera/EX", br.readShort());
            map.put("camera/TI", br.readShort());
            map.put("camera/AO", br.readShort());
            map.put("camera/FV", br.readShort());
            map.put("camera/PR", br.readShort());
            map.put("camera/VR", br.readShort());
            map.put("camera/AI", br.readShort());
            map.put("camera/PM", br.readShort());
            map.put("camera/PB", br.readLong());
            map.put("camera/BS", br.readShort());
            map.put("camera/LB", br.readShort());
            byte data = br.nextByte();
            // Same convention as the status flags: each entry holds its mask value when set and 0
            // when clear, except keepAwake, which is kept as a boolean.
            map.put("camera/DS", 0x10 & data);
            map.put("camera/OB", 0x08 & data);
            map.put("camera/UP", 0x04 & data);
            map.put("is_live_feed", 0x02 & data);
            info.setKeepAwake((0x40 & data) > 0);
            map.put("camera/VM", 0x20 & data);
            map.put("is_preview_active", 0x01 & data);
            map.put("camera/blx", br.readShort());
            map.put("camera/UM", br.readShort());

            // The four counts are read with readUnsignedShort and kept as longs in CamFields
            // rather than in the settings map.
            videoSpaceLongValue = br.readUnsignedShort();
            info.setAvailablePhotoCount(videoSpaceLongValue);

            videoSpaceLongValue = br.readUnsignedShort();
            info.setStoredPhotoCount(videoSpaceLongValue);

            videoSpaceLongValue = br.readUnsignedShort();
            info.setAvailableVideoMinutes(videoSpaceLongValue);
            info.setStoredVideoCount(br.readUnsignedShort());

            // The cast needs the PB entry, stored from readLong, to be boxed as a Long; any other
            // Number type would throw ClassCastException.
            info.setPlaybackValue((Long) map.get("camera/PB"));
            // Only a positive value counts as capturing; zero and negative shorts give
            // false.
            shortValue = br.readShort();
            info.setCapturing((shortValue > 0));

            // This short is a bit field: bit 0 protuneDefaultVideo, bit 1 PT, bit 2 preview
            // available, bit 3 SD error, bit 4 OM, bit 5 OTA cancelled, bit 6 LW, bit 7 CO. Only CO
            // is shifted down to 0 or 1; the others keep their mask value, e.g. 0x84 stores
            // is_preview_available 4 and CO 1.
            shortValue = br.readShort();
            info.setProtuneDefaultVideo((shortValue & 1) != 0);
            map.put("camera/PT", (shortValue & 2));
            map.put("is_preview_available", (shortValue & 4));
            map.put("is_sderror", (shortValue & 8));
            map.put("camera/CO", (shortValue >> 7) & 1);
            map.put("camera/LW", (shortValue & 0x40));
            map.put("ota_cancelled", (shortValue & 0x20));
            map.put("camera/OM", (shortValue & 0x10));

            return info;
        }
    }

    /**
     * Returns null on request failure or a bad status byte. The last short keeps only bit 0, so
     * secondary_camera_is_sderror is always 0 or 1.
     */
    public Map<String, Number> getSecondaryCameraInfo() {
        Map<String, Number> info = null;

        byte[] response;
        try {
            response = sendGet(baseUrl + "/camera/xs?t=" + getSessionToken());
        } catch (Exception e) {
            return info;
        }

        ByteReader br = new ByteReader(response);
        if ((br.readByte()) == ByteReader.KIND_NONE) {
            info = new ArrayMap<>();
            info.put("secondary_camera_battery_level", br.readShort());
            info.put("secondary_camera_available_photo_count", br.readUnsignedShort());
            info.put("secondary_camera_stored_photo_count", br.readUnsignedShort());
            info.put("secondary_camera_available_video_minutes", br.readUnsignedShort());
            info.put("secondary_camera_stored_video_count", br.readUnsignedShort());
            info.put("dual_hero_bacpac_major_version", br.readShort());
            info.put("dual_hero_bacpac_minor_version", br.readShort());
            info.put("secondary_camera_is_sderror", br.readShort() & 1);
        }

        return info;
    }

    /** returns the token given by the camera which we need to issue new commands */
    String getSessionToken() {
        // A null token from requestSessionToken is stored as null, so the next call requests it
        // again.
        if (sessionToken == null) {
            sessionToken = requestSessionToken(ipAddress, this.port, httpClient);
        }
        return sessionToken;
    }

    /** request a session token **/
    private static String requestSessionToken(String cameraIpAddress, int port, IHttpClient client) {
        // Every failure, including a non-2xx code, a nonzero first byte or a parse exception, is
        // swallowed and leaves the result null. The request waits 2000 ms.
        String sessionToken = null;
        try {
            Pair<byte[], Integer> result = client.requestBytes("http://" + cameraIpAddress + ":" + port + "/bacpac/sd",
                    2000);
            Integer httpCode = result.second;
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4, which both throw.
            if (httpCode / 100 != 2) {
                throw new IOException("bacpac/sd HTTP error " + httpCode);
            }
            ByteReader br = new ByteReader(result.first);

            // validate success and read token from response
            if (isSuccess(new byte[] { br.nextByte() })) {
                // The token is the length-prefixed string right after the status byte that
                // nextByte consumed.
                sessionToken = br.readPrefixedString();
            }
        }
        catch (Exception e) {
        }
        return  sessionToken;
    }

    public EnumSet<CameraCapability> getCapabilities() {
        // Returns null on any exception or a nonzero first byte. On success, HAS_HLS and CLIPPING
        // are added to whatever parseCapabilities returns, whatever the body says.
        EnumSet<CameraCapability> capabilityList = null;
        try {
            byte[] ba = sendGet(baseUrl + "/camera/cc?t=" + getSessionToken());
        if (isSuccess(ba)) {
            capabilityList = CameraCapability.parseCapabilities(ba, 1);
            capabilityList.add(CameraCapability.HAS_HLS);
            capabilityList.add(CameraCapability.CLIPPING);
        }
        }
        catch(Exception e){
            Log.warn(TAG, "getCapabilities " + e.getMessage());
        }
        return capabilityList;
    }

    public boolean sendIntCommand(String group, int commandCode) {
        // Drops the HTTP code and returns only whether the body's first byte was 0.
        return sendIntCommandRaw(group, commandCode).first;
    }

    public boolean sendParameter(String group, String parameter, ParameterFlag flag) {
        return sendParameterWithTimeout(group, parameter, flag, 2000);
    }

    public boolean sendParameterWithTimeout(String group, String parameter, ParameterFlag flag, int timeout_ms) {
        // Only FLAG_TWO_DIGIT rewrites the parameter; other flags pass it on unchanged to
        // sendRawCommandWithTimeout.
        boolean isNegative = flag == ParameterFlag.FLAG_TWO_DIGIT;

        if(isNegative) {
            // Encode the parsed value as a two digit hex string with a leading %
            int negative = GPNumberUtil.parseIntOrDefault(parameter, 0);

            // %02x pads to at least two hex digits: "5" gives "%05", "255" gives "%ff" and "300"
            // gives "%12c". Text that cannot be parsed is encoded as "%00".
            parameter = "%" + String.format("%02x", negative);
        }
        return sendRawCommandWithTimeout(group, parameter, flag, timeout_ms).first;
    }

    public boolean sendCommand(String command) {
        // Uses the same 2000 ms timeout as the other default command paths.
        return sendGetCommand(command, 2000);
    }


    public boolean sendGetCommand(String command, int timeout_ms) {
        // Make sure our URL will have a leading "/"
        String getCommand = command.startsWith("/") ? command : "/" + command;
        // Any exception, such as a timeout, leaves the result false. Unlike sendGet, the HTTP code
        // is not checked; only the body's first byte decides.
        boolean result = false;
        try {
            String url = baseUrl + getCommand + "?t="+getSessionToken();
            // The logged URL omits the session token.
            Log.info(TAG, "Sending GET to: "+baseUrl + getCommand);
            result = isSuccess(httpClient.requestBytes(url, timeout_ms).first);
        } catch (Exception e) {
        }
        return result;
    }

    // Public wrapper.
    @Override public <T> CameraCommandResult<T> execute(ICameraCommand<T> command) {
        // Hands control to the command, which calls back into this sender's public methods for its
        // legacy behaviour.
        return command.executeLegacy(this);
    }

    @Override
    public void finish() {
        connectivityHelper.releaseWifiNetwork();
    }

    public boolean sendPreviewRequestDefault(String url) {
        // Uses 5000 ms for both the request and the read timeout.
        return sendPreviewRequest(url, 5000, 5000);
    }

    public boolean sendPreviewRequest(String url, int requestTimeout, int readTimeout) {
        // True whenever sendGpExec returns without throwing; IOException and
        // StatusResponseException give false, while any other exception propagates. The log line
        // is the same whatever url was passed.
        boolean result;
        try {
            httpClient.sendGpExec(ipAddress, url, requestTimeout, readTimeout);
            result = true;
        } catch (IOException | StatusResponseException e) {
            Log.debug("Preview", "Hero3+ send /gp/gpExec?p1=gpTsFeeder&a1=%22%22&c1=restart&p2=gpStream&a2=%22%22&c2=restart, result: false");
            result = false;
        }
        return result;
    }

    public Pair<Boolean, Number> sendIntCommandRaw(String group, int commandCode) {
        // The command code becomes a hex parameter with a leading %: 2 gives "%02" and 10 gives
        // "%0a". FLAG_NONE appends it unchanged.
        String parameter = "%" + String.format("%02x", commandCode);
        return sendRawCommand(group, parameter, ParameterFlag.FLAG_NONE);
    }

    public int getModeValue(CameraModes mode) {
        // ContinuousShot shares Photo's value 1 and VideoPlusPhoto shares Video's value 0; a mode
        // without a case returns -1.
        switch (mode) {
        case Photo:
            return 1;
        case ContinuousShot:
            return getModeValue(CameraModes.Photo);
        case Burst:
            return 2;
        case TimeLapse:
            return 3;
        case SelfTimer:
            return 4;
        case Playback:
            return 5;
        case Settings:
            return 7;
        case Video:
            return 0;
        case VideoPlusPhoto:
            return getModeValue(CameraModes.Video);
        case DualHero:
            return 8;
        default:
            break;
        }
        return -1;
    }

    private Pair<Boolean, Number> sendRawCommand(String group, String parameter, ParameterFlag flag) {
        return sendRawCommandWithTimeout(group, parameter, flag, 2000);
    }

    /**
     * Builds base URL, segment, "?t=" token and "&p=" parameter. With FLAG_PREPEND_LENGTH the
     * parameter goes through GPTextUtil.appendLengthPrefixed; otherwise it is appended as is.
     * Success comes only from the body's first byte, while the HTTP code is passed back as the
     * second element.
     */
    private Pair<Boolean, Number> sendRawCommandWithTimeout(String group, String parameter, ParameterFlag flag, int timeout_ms) {
        if (group == null) {
            // Defensive null check.
            return DEFAULT_RESULT;
        }

        Pair<Boolean, Number> cameraResult;
        // Make sure our URL will have a leading "/"
        String commandSegment = group.startsWith("/") ? group : "/" + group;
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(baseUrl).append(commandSegment).append("?t=")
                    .append(getSessionToken()).append("&p=");

            if (flag == ParameterFlag.FLAG_PREPEND_LENGTH) {
                GPTextUtil.appendLengthPrefixed(urlBuilder, parameter);
            } else {
                urlBuilder.append(parameter);
            }

            String url = urlBuilder.toString();
            Log.info(TAG, "Sending GET to: "+baseUrl + commandSegment);

            // requestBytes supplies the body as first and the HTTP code as second.
            Pair<byte[], Integer> result = httpClient.requestBytes(url, timeout_ms);

            cameraResult = new Pair<>(isSuccess(result.first), result.second);

        } catch (Exception e) {
            Log.warn(TAG, "Failed: " + commandSegment + e.toString());
            // Catching Exception covers token, URL and network failures alike, and all of them
            // return the shared (false, 0) result.
            cameraResult = DEFAULT_RESULT;
        }
        return cameraResult;
    }

    /** returns false if the response is null or empty, else whether its first byte is 0 */
    private static boolean isSuccess(byte[] ba) {
        if (ba == null || ba.length <= 0) {
            return false;
        }
        return ba[0] == 0;
    }

    private byte[] sendGet(String url) throws Exception {
        // Every GET made through here uses a 2000 ms timeout and returns the body only for 2xx
        // codes. For any other code it throws an IOException whose message includes the full URL,
        // token included.
        Pair<byte[], Integer> result = httpClient.requestBytes(url, 2000);
        int httpCode = result.second;
        if (httpCode/100 != 2)
            throw new IOException("sendGET "+url+" HTTP error " + httpCode);
        return result.first;
    }

    private void handleResponse(byte[] response, String name) { }

    @Override public boolean canHandle(String commandName) {
        // True only for names in CommandConfig.getWifiCommands(); other command names are left to
        // other senders.
        return CommandConfig.getWifiCommands().contains(commandName);
    }
}
