/*
 * Stand-in for the action camera's HTTP interface (the camera itself can't be had here). It binds
 * the camera's two HTTP ports, 80 and 8080, and UDP 8554 on the host it is given, and answers what
 * the embedded SDK and the app ask of a camera from its own state:
 * - port 80: /bacpac/cv (protocol probe), the legacy protocol (/bacpac/sd session token, then
 *   /bacpac/se, /camera/cv|se|sx|xs|cc status and /<group>/<key>?t=<token>&p=%<hex> commands,
 *   replies in bytes whose first byte 0 means success) and the gpControl commands under
 *   /gp/gpControl/ (settings, shutter, mode, sleep, locate, HiLight, date/time, protune reset,
 *   wireless remote, info, execute);
 * - port 8080: /gp/gpControl (settings JSON), /gp/gpControl/status, /gp/gpControl/execute and
 *   /gp/gpExec (preview on/off), /gp/gpMediaList, /gp/gpMediaMetadata and the files under
 *   /videos/DCIM;
 * - UDP 8554: keep-alive datagrams, each logged on standard output. While /gp/gpControl/execute on
 *   port 80 has turned streaming on, it runs Debian's ffmpeg to send an MPEG-TS test stream to port
 *   8554 of the app (where that request, or later the keep-alives, came from).
 * The shutter records media (a video from shutter on to off in video mode, a photo per press
 * otherwise) that the media list, metadata and download paths serve. With "legacy" it presents
 * itself as a legacy (bacpac) camera, otherwise as a gpControl camera. Started by its main, it
 * also serves the SDK's live preview through PreviewStreams.
 *
 * Usage: java -cp <classpath> camera.ActionCamera [host, default 127.0.0.1] [legacy]
 */
package camera;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionCamera implements AutoCloseable {
    private static final String FIRMWARE = "HD5.02.01.51.00";
    private static final String LEGACY_FIRMWARE = "HD3.03.03.00.00";
    private static final byte[] MAC = {0x06, 0x41, 0x69, 0x3d, 0x40, 0x01};
    /** Commands the settings JSON offers over Wi-Fi, with their paths. */
    private static final String[][] COMMANDS = {
            {"GPCAMERA_SHUTTER", "/command/shutter"}, {"GPCAMERA_MODE", "/command/mode"},
            {"GPCAMERA_SUBMODE", "/command/sub_mode"}, {"GPCAMERA_POWER_ID", "/command/system/sleep"},
            {"GPCAMERA_CHANGE_SETTING", "/setting"}, {"GPCAMERA_LOCATE_ID", "/command/system/locate"},
            {"GPCAMERA_SET_DATE_AND_TIME_ID", "/command/setup/date_time"},
            {"GPCAMERA_TAG_MOMENT", "/command/storage/tag_moment"}, {"GPCAMERA_INFO", "/info"},
            {"GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", "/command/video/protune/reset"},
            {"GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID", "/setting/63/2"},
            {"GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID", "/command/wireless/rc/pair"},
            {"GPCAMERA_WIFI_RESET_MODULE", ""}, {"GPCAMERA_MEDIA_LIST", "/gp/gpMediaList"},
            {"GPCAMERA_MEDIA_METADATA", "/gp/gpMediaMetadata"},
            {"GPCAMERA_PREVIEW_ENABLED", "/gp/gpControl/execute"}};

    /** A file on the card. */
    public static class Media {
        public final String directory = "100GOPRO";
        public final String name;
        public final double durationSeconds;
        public final long modified = System.currentTimeMillis() / 1000;
        public final byte[] content;

        Media(String name, double durationSeconds) {
            this.name = name;
            this.durationSeconds = durationSeconds;
            // In this stub every file holds just this ASCII text, 27 bytes for the first video,
            // while a real camera stores the recorded photo or video. Downloads and the sizes in
            // the media list are therefore that small.
            this.content = ("stand-in media " + name).getBytes(StandardCharsets.US_ASCII);
        }
    }

    public final HttpServer http80;
    public final HttpServer http8080;
    private final DatagramSocket keepAliveSocket;
    private final boolean legacy;
    private final String sdCardId = UUID.randomUUID().toString();
    private final Gson gson = new Gson();

    public volatile String cameraName = "Stand-in camera";
    /** The legacy session token, which is also the Wi-Fi password. */
    public volatile String token = "goprohero";
    public volatile boolean powerOn = true;
    public volatile boolean shutter;
    public volatile boolean locate;
    /** The app's stream (port 80 execute) and the SDK's preview (port 8080 execute). */
    public volatile boolean streaming;
    public volatile boolean preview;
    public volatile int modeGroup;
    public volatile int subMode;
    /** Legacy mode code (camera/CM): 0 video, 1 photo, 2 burst, 3 time lapse, ... */
    public volatile int legacyMode;
    public volatile int battery = 3;
    /** 0 ok, 1 full, 2 missing, 3 error, 4 busy. */
    public volatile int sdStatus;
    public volatile int hiLights;
    public volatile int wifiModuleResets;
    public volatile int pollMs = 500;
    /** The settings JSON's schema; below 2.0 it lists no commands (the SDK takes them from its services). */
    public volatile double schemaVersion = 2.0;
    /** Protune at its defaults, for the video, photo and multishot groups. */
    public final boolean[] protuneDefault = new boolean[3];
    /** gpControl settings by id (63 is the Wi-Fi mode); legacy settings by their key. */
    public final Map<String, Integer> settings = new ConcurrentHashMap<>();
    public final Map<String, Integer> legacySettings = new ConcurrentHashMap<>();
    public final List<Media> media = new CopyOnWriteArrayList<>();
    /** Where the stream request and the keep-alives come from: the app, to which the stream goes. */
    public volatile InetAddress appAddress;

    private long clockSetAt = System.currentTimeMillis();
    private long clockValue = clockSetAt;
    private long recordingSince;
    private Process ffmpeg;

    public ActionCamera(String host) throws IOException {
        this(host, false);
    }

    public ActionCamera(String host, boolean legacy) throws IOException {
        this.legacy = legacy;
        settings.put("2", 9);
        settings.put("3", 8);
        settings.put("63", 1);
        http80 = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http80.createContext("/", this::handle80);
        http8080 = HttpServer.create(new InetSocketAddress(host, 8080), 0);
        http8080.createContext("/", this::handle8080);
        keepAliveSocket = new DatagramSocket(null);
        keepAliveSocket.setReuseAddress(true);
        keepAliveSocket.bind(new InetSocketAddress(host, 8554));
        Thread keepAlive = new Thread(this::receiveKeepAlives, "camera-keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
        http80.start();
        http8080.start();
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        ActionCamera camera = new ActionCamera(host, args.length > 1 && args[1].equals("legacy"));
        System.out.println("Action camera stand-in on " + host + " (HTTP 80 and 8080, UDP 8554)"
                + (camera.legacy ? ", legacy protocol" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(camera::close));
        // The SDK's live preview: HLS on port 8080, and LTP to whoever sends keep-alives while
        // the preview is on.
        File preview = Files.createTempDirectory("camera-preview").toFile();
        PreviewStreams.makeHlsSegments(preview, 320, 180, 8);
        PreviewStreams.mountHls(camera.http8080, preview);
        File ts = new File(preview, "preview.ts");
        PreviewStreams.makeTransportStream(ts, 320, 180, 8);
        PreviewStreams ltp = null;
        while (true) {
            if (camera.preview && camera.appAddress != null && ltp == null) {
                ltp = PreviewStreams.startLtp(ts, camera.appAddress.getHostAddress(), 8554);
            } else if (!camera.preview && ltp != null) {
                ltp.close();
                ltp = null;
            }
            Thread.sleep(200);
        }
    }

    /** Not synchronized: stopping the servers waits for requests that may take this lock. */
    @Override
    public void close() {
        http80.stop(0);
        http8080.stop(0);
        keepAliveSocket.close();
        streaming = false;
        updateStream();
    }

    /** The camera's clock, which runs on from the last date/time it was given. */
    public synchronized Calendar getDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(clockValue + System.currentTimeMillis() - clockSetAt);
        return calendar;
    }

    // ---- port 80: protocol probe, legacy protocol, gpControl commands

    private void handle80(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/bacpac/cv")) {
            reply(exchange, 200, bacpacCv());
        } else if (path.equals("/bacpac/sd")) {
            byte[] t = token.getBytes(StandardCharsets.US_ASCII);
            reply(exchange, 200, concat(new byte[]{0, (byte) t.length}, t));
        } else if (path.startsWith("/bacpac/") || path.startsWith("/camera/")) {
            reply(exchange, 200, token.equals(query.get("t")) ? legacy(path.substring(1), query.get("p")) : new byte[]{1});
        } else if (path.startsWith("/gp/gpControl/")) {
            gpControl(exchange, path.substring("/gp/gpControl/".length()), query);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private byte[] bacpacCv() {
        byte[] ssid = cameraName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // status, quality, mode (10 and up: gpControl), two type characters, version 3.0.0.1 and
        // three more bytes, the MAC, then the length-prefixed SSID.
        out.write(0);
        out.write(0);
        out.write(legacy ? 2 : 10);
        out.writeBytes(new byte[]{'H', 'D', 3, 0, 0, 1, 0, 0, 0});
        out.writeBytes(MAC);
        out.write(ssid.length);
        out.writeBytes(ssid);
        return out.toByteArray();
    }

    private synchronized byte[] legacy(String key, String parameter) {
        switch (key) {
            case "bacpac/se":
                int on = powerOn ? 1 : 0;
                // status, battery, timeout, retries, Wi-Fi level, channel, priority, flags, level,
                // power, enabled, camera ready, paired, visible, attached, linked
                return new byte[]{0, (byte) battery, 0, 0, 3, 0, 0, 0, 0, (byte) on, 1, (byte) on, 1, 1, (byte) on, (byte) on};
            case "camera/cv": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(new byte[]{0, 1, 2});
                writePrefixed(out, LEGACY_FIRMWARE);
                writePrefixed(out, cameraName);
                return out.toByteArray();
            }
            case "camera/sx":
                return legacyStatus();
            case "camera/se":
                return java.util.Arrays.copyOf(legacyStatus(), 31);
            case "camera/xs":
                return new byte[]{0, (byte) battery, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            case "camera/cc": {
                byte[] capabilities = new byte[32];
                capabilities[31] = 0x07;
                return capabilities;
            }
        }
        if (parameter == null || !parameter.startsWith("%") || parameter.length() < 3) {
            return key.equals("bacpac/RS") ? reset() : new byte[]{1};
        }
        int value = Integer.parseInt(parameter.substring(1, 3), 16);
        switch (key) {
            case "bacpac/PW":
                powerOn = value != 0;
                break;
            case "bacpac/SH":
                setShutter(value != 0);
                break;
            case "bacpac/WI":
                settings.put("63", value);
                break;
            case "camera/CM":
                legacyMode = value;
                break;
            case "camera/LL":
                locate = value != 0;
                break;
            case "camera/TM":
                setDateTime(parameter);
                break;
            case "camera/CN":
                // "%" and the length in two hex digits, then the URL-encoded name
                cameraName = URLDecoder.decode(parameter.substring(3), StandardCharsets.UTF_8);
                break;
            case "camera/PT":
                // 2 resets protune to its defaults; other values set the protune setting
                if (value == 2) {
                    protuneDefault[0] = true;
                } else {
                    legacySettings.put(key, value);
                }
                break;
            default:
                legacySettings.put(key, value);
        }
        return new byte[]{0};
    }

    private byte[] reset() {
        wifiModuleResets++;
        return new byte[]{0};
    }

    /** camera/sx; its first 31 bytes are camera/se. */
    private byte[] legacyStatus() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(legacyMode);
        writeLegacy(out, "MM", "DM", "EX", "TI", "AO", "FV", "PR", "VR", "AI", "PM");
        out.writeBytes(new byte[4]); // playback position
        writeLegacy(out, "BS", "LB");
        out.write(0); // flags
        out.write(battery);
        writeLegacy(out, "UM");
        writeShort(out, 999); // photos available
        writeShort(out, count(".JPG"));
        writeShort(out, 120); // video minutes available
        writeShort(out, count(".MP4"));
        out.write(shutter ? 1 : 0);
        // bit 0 protune default, bit 2 preview available (the camera is not busy)
        out.write((protuneDefault[0] ? 1 : 0) | 4);
        writeLegacy(out, "SS", "BU", "CS", "WB", "BR", "PN", "LO", "PS", "BX", "TS");
        out.writeBytes(new byte[4]); // loop counter
        out.write(0); // external battery
        out.write(0); // 3D, LCD and broadcast flags
        writeLegacy(out, "LV", "LN", "LS", "VV", "FS");
        out.write((legacySettings.getOrDefault("camera/SP", 0) & 3) << 2 | legacySettings.getOrDefault("camera/GA", 0) & 3);
        writeLegacy(out, "EV");
        return out.toByteArray();
    }

    private void writeLegacy(ByteArrayOutputStream out, String... keys) {
        for (String key : keys) {
            out.write(legacySettings.getOrDefault("camera/" + key, 0));
        }
    }

    private void gpControl(HttpExchange exchange, String command, Map<String, String> query) throws IOException {
        if (command.startsWith("setting/")) {
            String[] parts = command.split("/");
            settings.put(parts[1], Integer.parseInt(parts[2]));
        } else {
            switch (command) {
                case "command/shutter":
                    setShutter("1".equals(query.get("p")));
                    break;
                case "command/mode":
                    modeGroup = Integer.parseInt(query.get("p"));
                    subMode = 0;
                    break;
                case "command/sub_mode":
                    modeGroup = Integer.parseInt(query.get("mode"));
                    subMode = Integer.parseInt(query.get("sub_mode"));
                    break;
                case "command/system/sleep":
                    setShutter(false);
                    powerOn = false;
                    break;
                case "command/system/locate":
                    locate = "1".equals(query.get("p"));
                    break;
                case "command/storage/tag_moment":
                    hiLights++;
                    break;
                case "command/setup/date_time":
                    setDateTime(query.get("p"));
                    break;
                case "command/video/protune/reset":
                    protuneDefault[0] = true;
                    break;
                case "command/photo/protune/reset":
                    protuneDefault[1] = true;
                    break;
                case "command/multi_shot/protune/reset":
                    protuneDefault[2] = true;
                    break;
                case "command/wireless/rc/pair":
                    settings.put("63", 3);
                    break;
                case "info":
                    reply(exchange, 200, json(Map.of("info", info())));
                    return;
                case "execute":
                    streaming = "restart".equals(query.get("c1"));
                    if (streaming) {
                        appAddress = exchange.getRemoteAddress().getAddress();
                    }
                    updateStream();
                    reply(exchange, 200, json(Map.of("status", 0)));
                    return;
                default:
                    reply(exchange, 404, new byte[0]);
                    return;
            }
        }
        reply(exchange, 200, json(Map.of()));
    }

    private synchronized void setShutter(boolean on) {
        boolean video = legacy ? legacyMode == 0 : modeGroup == 0;
        if (!video) {
            if (on) {
                media.add(new Media(String.format("GOPR%04d.JPG", media.size() + 1), 0));
            }
        } else if (on && !shutter) {
            shutter = true;
            recordingSince = System.currentTimeMillis();
        } else if (!on && shutter) {
            shutter = false;
            media.add(new Media(String.format("GOPR%04d.MP4", media.size() + 1),
                    (System.currentTimeMillis() - recordingSince) / 1000.0));
        }
    }

    /** "%YY%MM%DD%hh%mm%ss" in hex: year since 2000, month from 0, day, hour, minute, second. */
    private synchronized void setDateTime(String value) {
        String[] parts = value.substring(1).split("%");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + hex(parts[0]), hex(parts[1]), hex(parts[2]), hex(parts[3]), hex(parts[4]), hex(parts[5]));
        clockValue = calendar.getTimeInMillis();
        clockSetAt = System.currentTimeMillis();
    }

    private String formatDateTime() {
        Calendar c = getDateTime();
        return String.format("%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x", c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private Map<String, Object> info() {
        Map<String, Object> info = new LinkedHashMap<>();
        // The model, serial number, board type and firmware are fixed here, while a real camera
        // reports its own.
        info.put("model_number", 21);
        info.put("model_name", "Stand-in");
        info.put("firmware_version", FIRMWARE);
        info.put("serial_number", "SI0000000001");
        info.put("board_type", "0x05");
        info.put("ap_mac", String.format("%02x%02x%02x%02x%02x%02x", MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]));
        info.put("ap_ssid", cameraName);
        info.put("ap_has_default_credentials", token.equals("goprohero") ? "1" : "0");
        return info;
    }

    // ---- port 8080: settings, status, preview, media

    private void handle8080(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        switch (path) {
            case "/gp/gpControl":
                reply(exchange, 200, json(settingsJson()));
                return;
            case "/gp/gpControl/status":
                reply(exchange, 200, json(status()));
                return;
            case "/gp/gpControl/execute":
            case "/gp/gpExec":
                preview = query.getOrDefault("c1", "").equals("restart");
                reply(exchange, 200, json(Map.of("status", 0)));
                return;
            case "/gp/gpMediaList":
                reply(exchange, 200, json(mediaList()));
                return;
            case "/gp/gpMediaMetadata": {
                Media m = findMedia(URLDecoder.decode(query.getOrDefault("p", ""), StandardCharsets.UTF_8));
                reply(exchange, m == null ? 404 : 200, m == null ? new byte[0] : json(Map.of("dur", m.durationSeconds)));
                return;
            }
        }
        Media m = path.startsWith("/videos/DCIM/") ? findMedia(path.substring("/videos/DCIM/".length())) : null;
        reply(exchange, m == null ? 404 : 200, m == null ? new byte[0] : m.content);
    }

    private Map<String, Object> settingsJson() {
        List<Object> commands = new ArrayList<>();
        for (String[] command : COMMANDS) {
            commands.add(Map.of("key", command[0], "url", command[1], "network_types", List.of("wifi")));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", 1.0);
        json.put("schema_version", schemaVersion);
        json.put("modes", List.of(Map.of("value", 0, "settings", List.of(
                setting(2, "Resolution", "4K", 1, "1080", 9),
                setting(3, "Frames per second", "30", 8, "120", 1)))));
        // 120 frames per second leaves out 4K
        json.put("filters", List.of(Map.of("activated_by", List.of(Map.of("setting_id", 3, "setting_value", 1)),
                "blacklist", Map.of("setting_id", 2, "values", List.of(1)))));
        json.put("display_hints", List.of());
        json.put("commands", schemaVersion < 2.0 ? List.of() : commands);
        json.put("services", Map.of("live_stream_start", Map.of("url", "/gp/gpControl/execute"),
                "media_list", Map.of("url", "/gp/gpMediaList"), "media_metadata", Map.of("url", "/gp/gpMediaMetadata")));
        json.put("info", info());
        return json;
    }

    private static Map<String, Object> setting(int id, String name, String option1, int value1, String option2, int value2) {
        return Map.of("id", id, "display_name", name, "options", List.of(
                Map.of("display_name", option1, "value", value1), Map.of("display_name", option2, "value", value2)));
    }

    private Map<String, Object> status() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("2", battery);
        status.put("8", 0);
        status.put("10", shutter ? 1 : 0);
        status.put("33", sdStatus);
        status.put("34", 999);
        status.put("35", 7200);
        status.put("38", count(".JPG"));
        status.put("39", count(".MP4"));
        status.put("40", formatDateTime());
        status.put("43", modeGroup);
        status.put("44", subMode);
        status.put("46", protuneDefault[0] ? 1 : 0);
        status.put("47", protuneDefault[1] ? 1 : 0);
        status.put("48", protuneDefault[2] ? 1 : 0);
        status.put("55", powerOn ? 1 : 0);
        status.put("58", hiLights);
        status.put("60", pollMs);
        return Map.of("status", status, "settings", new HashMap<>(settings));
    }

    private Map<String, Object> mediaList() {
        List<Object> files = new ArrayList<>();
        for (Media m : media) {
            files.add(Map.of("n", m.name, "s", m.content.length, "mod", m.modified));
        }
        // "d" has to come before "fs"
        Map<String, Object> directory = new LinkedHashMap<>();
        directory.put("d", "100GOPRO");
        directory.put("fs", files);
        return Map.of("id", sdCardId, "media", files.isEmpty() ? List.of() : List.of(directory));
    }

    private Media findMedia(String path) {
        for (Media m : media) {
            if (path.equals(m.directory + "/" + m.name)) {
                return m;
            }
        }
        return null;
    }

    private int count(String extension) {
        int n = 0;
        for (Media m : media) {
            if (m.name.endsWith(extension)) {
                n++;
            }
        }
        return n;
    }

    // ---- UDP 8554: keep-alives and the app's MPEG-TS stream

    private void receiveKeepAlives() {
        byte[] buffer = new byte[1500];
        while (!keepAliveSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                keepAliveSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("_GPHD_")) {
                appAddress = packet.getAddress();
                System.out.println("keep-alive from " + appAddress.getHostAddress());
                updateStream();
            }
        }
    }

    /** Runs ffmpeg while streaming is on and the app's address is known. */
    private synchronized void updateStream() {
        if (streaming && appAddress != null && (ffmpeg == null || !ffmpeg.isAlive())) {
            try {
                ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-re",
                        "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i", "sine",
                        "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "10", "-c:a", "aac",
                        "-f", "mpegts", "udp://" + appAddress.getHostAddress() + ":8554?pkt_size=1316")
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
            } catch (IOException e) {
                System.err.println("Action camera stand-in: can't start ffmpeg: " + e.getMessage());
            }
        } else if (!streaming && ffmpeg != null) {
            ffmpeg.destroy();
            ffmpeg = null;
        }
    }

    // ---- helpers

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    private byte[] json(Object value) {
        return gson.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int hex(String value) {
        return Integer.parseInt(value, 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writePrefixed(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
