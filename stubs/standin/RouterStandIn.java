/*
 * Stand-in for a network router's web admin API, which this machine lacks. It answers the
 * /cgi-bin/MANGA/... requests the app's cmd/ classes send to a router with firmware 8.3.0 (see
 * router-api.md), from one device state that it keeps: logins make session cookies, and the writes
 * (WAN priorities, AP on/off, push switch, SpeedFusion Cloud profiles, clients, access points and
 * services) change what later reads return. Plain http on one port, https with a self-signed key
 * made at start on another, both on 127.0.0.1.
 * Command line: java -cp ... standin.RouterStandIn [httpPort [httpsPort]]  (0 or none = free port)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RouterStandIn {
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "admin";
    public static final String USER_USERNAME = "user";
    public static final String USER_PASSWORD = "user";

    public static final String NAME = "Branch-Office";
    public static final String MODEL = "MAX Test Router";
    public static final String HARDWARE_REVISION = "2";
    public static final String SERIAL = "1A2B-3C4D-5E6F";
    public static final String FIRMWARE = "8.3.0 build 1234";
    public static final String MODEM_PACKAGE = "1032";

    /**
     * The device's own state: WANs (status.wan.connection), link usage per WAN in kbps, LAN, Wi-Fi
     * SSIDs, clients, event logs, SpeedFusion profiles and peers, linked mobile devices and the
     * SpeedFusion Cloud profiles, locations, assignments and service catalogue.
     */
    private static final String DEVICE = """
        {"wan": {"order": [1, 2, 3, 4],
          "1": {"name": "WAN", "enable": true, "asLan": false, "scheduledOff": false, "locked": false, "priority": 1,
                "type": "ethernet", "method": "dhcp", "message": "Connected", "statusLed": "green",
                "ip": "203.0.113.45", "additionalIp": ["203.0.113.46"], "mask": 24, "gateway": "203.0.113.1",
                "dns": ["203.0.113.53", "8.8.8.8"], "mtu": 1500},
          "2": {"name": "Cellular", "enable": true, "asLan": false, "scheduledOff": false, "locked": false, "priority": 2,
                "type": "cellular", "method": "dhcp", "message": "Connected", "statusLed": "green",
                "ip": "10.64.12.7", "mask": 30, "gateway": "10.64.12.5", "dns": ["10.177.0.34", "10.177.0.210"], "mtu": 1428,
                "cellular": {"imei": "356789012345678", "esn": "", "meid": {"hex": "A1000012345678", "dec": "270113177601234567"},
                  "carrier": {"name": "Example Mobile", "country": "US"}, "signalLevel": 4,
                  "cellTower": {"cell_id": 21764617, "cell_utran_id": 0, "cell_plmn": 310260, "cell_tac": 11526},
                  "sim": {"order": [1, 2],
                    "1": {"status": "In Use", "active": true, "simCardDetected": true, "imsi": "310260123456789",
                          "iccid": "8901260123456789012", "autoApn": true, "apn": "fast.example.com", "username": "",
                          "password": "", "dialNumber": "*99#"},
                    "2": {"status": "SIM Card Detected", "active": false, "simCardDetected": true, "imsi": "310410987654321",
                          "iccid": "8901410987654321098", "autoApn": false, "apn": "broadband", "username": "user",
                          "password": "secret", "dialNumber": "*99#"}},
                  "rat": [{"name": "LTE", "band": [{"name": "LTE Band 2 (1900 MHz)",
                            "signal": {"rssi": -67, "sinr": 12.4, "snr": 14.0, "rsrp": -96, "rsrq": -10.5}}]},
                          {"name": "5G", "band": [{"name": "5G NR Band n41 (2500 MHz)",
                            "signal": {"rssi": -71, "sinr": 9.8, "rsrp": -101, "rsrq": -11.0}}]}]}},
          "3": {"name": "Wi-Fi WAN", "enable": true, "asLan": false, "scheduledOff": false, "locked": false, "priority": 3,
                "type": "wifi", "method": "dhcp", "message": "Connected", "statusLed": "green",
                "ip": "172.20.10.3", "mask": 28, "gateway": "172.20.10.1", "dns": ["172.20.10.1"], "mtu": 1500,
                "wireless": {"ssid": "Cafe-Hotspot", "signal": {"strength": -61}}},
          "4": {"name": "USB", "enable": false, "asLan": false, "scheduledOff": false, "locked": false,
                "type": "modem", "method": "dhcp", "message": "Disabled", "statusLed": "gray", "mask": 24, "mtu": 1500,
                "modem": {"name": "Sierra Wireless EM7565", "vendorId": 4505, "productId": 37144,
                          "manufacturer": "Sierra Wireless", "imsi": "", "iccid": "", "esn": "",
                          "carrier": {"name": "", "country": ""}, "apn": "", "username": "", "password": "",
                          "dialNumber": "", "signalLevel": 0}}},
         "usage": {"1": [12500, 2300], "2": [4200, 800], "3": [310, 95], "4": [0, 0]},
         "lan": {"ip": "192.168.50.1", "mask": "255.255.255.0"},
         "cpuLoad": 12.5,
         "ssid": [{"id": 1, "ssid": "Office-WiFi", "security": "WPA2 - Personal", "enable": true, "psk": true},
                  {"id": 2, "ssid": "Guest-WiFi", "security": "Open", "enable": true, "psk": false},
                  {"id": 3, "ssid": "Lab-Disabled", "security": "WPA2 - Personal", "enable": false, "psk": true}],
         "client": [
          {"type": 1, "ip": "192.168.50.101", "dhcp": true, "lease": 86400, "mac": "A4:BB:CC:00:11:01", "name": "Alice-Laptop",
           "active": true, "up": 120, "down": 2400, "ssid": "Office-WiFi", "signal": -55, "level": 4},
          {"type": 0, "ip": "192.168.50.10", "dhcp": false, "mac": "00:1B:44:11:3A:B7", "name": "NAS", "active": true, "up": 35, "down": 8},
          {"type": 1, "ip": "192.168.50.103", "dhcp": true, "lease": 86400, "mac": "3C:22:FB:10:20:30", "name": "Bob-Phone",
           "active": true, "up": 4, "down": 16, "ssid": "Guest-WiFi", "signal": -63, "level": 3},
          {"type": 1, "ip": "192.168.50.102", "dhcp": true, "lease": 86400, "mac": "DA:A1:19:5E:22:90", "name": "Pixel-7",
           "active": false, "up": 0, "down": 0, "ssid": "Guest-WiFi", "signal": -71, "level": 2},
          {"type": 4, "ip": "10.10.0.10", "dhcp": false, "mac": "", "name": "HQ-FileServer", "active": true}],
         "log": {"status.log": ["System: Started up (8.3.0 build 1234)", "WAN: WAN connected (203.0.113.45)",
                                "WAN: Cellular connected to Example Mobile (10.64.12.7)"],
                 "status.pepvpn.log": ["SpeedFusion: DR-Site connecting to 198.51.100.77",
                                       "SpeedFusion: HQ connected to HQ-Balance (1111-2222-3333)"],
                 "status.firewall.log": ["Firewall: Denied CONN=WAN SRC=192.0.2.99 DST=203.0.113.45 LEN=44 PROTO=TCP SPT=40000 DPT=445",
                                         "Firewall: Denied CONN=WAN SRC=198.51.100.23 DST=203.0.113.45 LEN=60 PROTO=TCP SPT=51234 DPT=23"]},
         "pepvpn": {"profile": {"order": [1, 2],
            "1": {"name": "HQ", "status": "CONNECTED", "master": true, "type": "l3", "peerCount": 1, "userShared": false},
            "2": {"name": "DR-Site", "status": "Connecting...", "master": false, "type": "l2", "peerCount": 0, "userShared": false}},
          "peer": [{"peerId": "HQ-Balance", "name": "HQ-Balance", "serialNumber": "1111-2222-3333", "profileId": 1,
                    "status": "CONNECTED", "secure": true, "type": "l3", "username": "", "server": "198.51.100.10", "client": "",
                    "route": ["10.10.0.0/16", "10.20.0.0/16"]}]},
         "mobileDevice": [
          {"token": "fcm-token-abc123", "name": "Alice", "platform": "android", "model": "Google Pixel 7", "appVersion": "2.2.3",
           "updateTimestamp": "1709640000"},
          {"token": "apns-token-def456", "platform": "ios", "model": "iPad", "appVersion": "3.1.0", "updateTimestamp": "1709000000"}],
         "sfcProfile": {"order": [1, 2, 3],
          "1": {"name": "SFC-SG", "enable": true, "cityCode": "SG", "tunnel": {"id": 1, "name": "Default", "chain": [1, 3]}},
          "2": {"name": "SFC-RLY", "enable": true, "cityCode": "RLY", "speedfusionConnectRelay": {"joinCode": "1234-5678-9012-3456"},
                "tunnel": {"id": 1, "name": "Default"}},
          "3": {"name": "SFC-SG", "enable": true, "cityCode": "SG", "tunnel": {"id": 2, "name": "Video"}}},
         "sfcLocation": [
          {"cityCode": "", "country": "Automatic", "name": "Automatic", "city": "Automatic"},
          {"cityCode": "SG", "country": "Singapore", "name": "Singapore", "city": "Singapore", "latency": 38},
          {"cityCode": "HK", "country": "Hong Kong", "name": "Hong Kong", "city": "Hong Kong", "latency": 45},
          {"cityCode": "LAX", "country": "United States", "name": "Los Angeles", "city": "Los Angeles", "latency": 162},
          {"cityCode": "FRA", "country": "Germany", "name": "Frankfurt", "city": "Frankfurt"},
          {"cityCode": "C01", "country": "Australia", "name": "My DC", "city": "Sydney", "latency": 120, "custom": true},
          {"cityCode": "RLY", "country": "Relay", "name": "SpeedFusion Cloud Relay", "city": "Relay", "sfh": true}],
         "sfcInfo": {
          "client": [{"mac": "A4:BB:CC:00:11:01", "cityCode": "SG", "tunnelId": 1}, {"mac": "00:1B:44:11:3A:B7", "cityCode": "SG", "tunnelId": 2}],
          "saas": [{"service": "MSOF", "cityCode": "SG", "tunnelId": 1}, {"service": "ZOOM", "cityCode": "SG", "tunnelId": 2}],
          "accessPoint": [{"ssid": "Office-WiFi-SFC", "referenceSsid": "Office-WiFi", "cityCode": "SG", "tunnelId": 1}]},
         "sfcService": {"order": ["ZOOM", "MSOF", "WEBX", "SKYP", "DPBX", "SHPT"], "ZOOM": {"name": "Zoom"},
          "MSOF": {"name": "Microsoft 365"}, "WEBX": {"name": "Webex"}, "SKYP": {"name": "Skype"},
          "DPBX": {"name": "Dropbox"}, "SHPT": {"name": "SharePoint"}}}
        """;

    private static final String SFC_INFO_FUNC = "config.speedfusionConnect";
    private static final String SFC_PROFILE_FUNC = "config.speedfusionConnect.profile";
    private static final String[] SFC_SECTIONS = {"client", "mac", "accessPoint", "ssid", "saas", "service"};

    private final int wantedHttpPort;
    private final int wantedHttpsPort;
    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    private final long bootMillis = System.currentTimeMillis();
    private final String cookieName = "bauth" + Long.toHexString(new SecureRandom().nextLong() >>> 1);
    private final Map<String, Boolean> sessions = new HashMap<>();

    private final JSONObject device;
    private final Map<String, List<String>> logs = new HashMap<>();
    private boolean apEnabled = true;
    private boolean pushEnabled = true;
    private boolean sfcLicenceReported = true;
    private boolean sfcLicenceValid = true;
    private JSONObject sfcInfo;
    private JSONObject sfcPending = null;

    public RouterStandIn(int httpPort, int httpsPort) {
        wantedHttpPort = httpPort;
        wantedHttpsPort = httpsPort;
        try {
            device = new JSONObject(DEVICE);
            sfcInfo = device.getJSONObject("sfcInfo");
            JSONObject log = device.getJSONObject("log");
            for (java.util.Iterator<String> funcs = log.keys(); funcs.hasNext(); ) {
                String func = funcs.next();
                JSONArray lines = log.getJSONArray(func);
                for (int i = 0; i < lines.length(); i++) {
                    log(func, lines.getString(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Without a licence the SpeedFusion Cloud settings and all its writes answer code 404 (the
     * profile list still reads, as the app expects of a router). {@code reported} is what
     * info.capability says about it (a router may still report a licence the service refuses).
     */
    public synchronized void setSpeedFusionCloudLicence(boolean reported, boolean valid) {
        sfcLicenceReported = reported;
        sfcLicenceValid = valid;
    }

    public void start() throws IOException {
        executor = Executors.newCachedThreadPool();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, wantedHttpPort), 0);
        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, wantedHttpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        for (HttpServer server : new HttpServer[]{httpServer, httpsServer}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    public void stop() {
        httpServer.stop(0);
        httpsServer.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public int httpsPort() {
        return httpsServer.getAddress().getPort();
    }

    /** The priority of WAN {@code connId}, -1 while it is disabled. */
    public synchronized int wanPriority(int connId) {
        JSONObject wan = device.optJSONObject("wan").optJSONObject(String.valueOf(connId));
        return wan.optBoolean("enable") ? wan.optInt("priority", -1) : -1;
    }

    public synchronized boolean isApEnabled() {
        return apEnabled;
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    /** Names of the SpeedFusion Cloud profiles, in order. */
    public synchronized List<String> sfcProfileNames() {
        List<String> names = new ArrayList<>();
        JSONObject profiles = device.optJSONObject("sfcProfile");
        JSONArray order = profiles.optJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            names.add(profiles.optJSONObject(order.optString(i)).optString("name"));
        }
        return names;
    }

    /**
     * Applied SpeedFusion Cloud assignments of one section ("client", "accessPoint" or "saas"):
     * MAC, SSID or service to its profile key "cityCode-tunnelId".
     */
    public synchronized Map<String, String> sfcAssignments(String section) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONArray items = sfcInfo.optJSONArray(section);
        String field = sectionField(section);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            map.put(item.optString(field), profileKey(item));
        }
        return map;
    }

    // ========== HTTP ==========

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : null;
            Map<String, String> params = json == null ? form(body) : new HashMap<>();
            params.putAll(query);
            synchronized (this) {
                Boolean admin = sessions.get(cookie(exchange));
                switch (path) {
                    case "/cgi-bin/MANGA/api.cgi":
                        String func = params.containsKey("func") ? params.get("func") : json != null ? json.optString("func") : "";
                        reply(exchange, 200, "application/json", api(exchange, func, params, json, admin).toString());
                        return;
                    case "/cgi-bin/MANGA/data.cgi":
                    case "/cgi-bin/MANGA/linkusage.cgi":
                        String xml = admin == null ? "<response><errorMessage>Unauthorized</errorMessage></response>"
                                : path.endsWith("linkusage.cgi") ? linkUsage() : data(params.get("option"));
                        if (xml != null) {
                            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
                            return;
                        }
                        break;
                    case "/cgi-bin/MANGA/admin.cgi":
                        reply(exchange, 200, "text/plain", admin(params, admin));
                        return;
                }
            }
            reply(exchange, 404, "text/plain", "Not Found");
        } catch (JSONException e) {
            reply(exchange, 200, "application/json", "{\"stat\":\"fail\",\"code\":400,\"message\":\"Bad request\"}");
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Form or query pairs in order; a repeated name gives several pairs. */
    static List<String[]> pairs(String encoded) {
        List<String[]> pairs = new ArrayList<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                pairs.add(new String[]{URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
            }
        }
        return pairs;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String[] pair : pairs(encoded)) {
            map.putIfAbsent(pair[0], pair[1]);
        }
        return map;
    }

    private String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                String[] nameValue = c.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(cookieName)) {
                    return nameValue[1];
                }
            }
        }
        return "";
    }

    private static SSLContext selfSignedContext() throws IOException {
        Path dir = Files.createTempDirectory("router-standin");
        Path store = dir.resolve("key.p12");
        char[] password = "standin".toCharArray();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "router", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException | java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
            Files.delete(dir);
        }
    }

    // ========== api.cgi (JSON) ==========

    private JSONObject api(HttpExchange exchange, String func, Map<String, String> params, JSONObject json, Boolean admin) throws JSONException {
        if (func.equals("login")) {
            return login(exchange, params.get("username"), params.get("password"));
        }
        if (func.equals("info.time")) {
            return ok(new JSONObject().put("time", System.currentTimeMillis() / 1000));
        }
        if (admin == null) {
            return fail(401, "Unauthorized");
        }
        boolean write = params.containsKey("enable") || func.equals("cmd.config.apply")
                || (json != null && (json.has("enable") || json.has("action")));
        if (write && !admin) {
            return fail(403, "Permission denied");
        }
        switch (func) {
            case "info.capability":
                JSONObject licence = new JSONObject().put("asServer", false)
                        .put("subscription", new JSONObject().put("licensed", sfcLicenceReported))
                        .put("local", new JSONObject().put("licensed", false));
                return ok(new JSONObject()
                        .put("feature", new JSONObject().put("firewall", true).put("pepvpn", true))
                        .put("featureSupplementary", new JSONObject().put("pepvpn", new JSONObject().put("speedfusionCloud", licence))));
            case "status.wan.connection":
                return ok(device.get("wan"));
            case "status.pepvpn":
                return ok(device.get("pepvpn"));
            case "status.push.mobileDevice":
                return ok(device.get("mobileDevice"));
            case "status.log":
            case "status.pepvpn.log":
            case "status.firewall.log":
                return ok(new JSONObject().put("log", new JSONArray(logs.get(func))));
            case "cmd.ap":
                if (json != null) {
                    apEnabled = json.getBoolean("enable");
                    log("status.log", "System: Wi-Fi AP turned " + (apEnabled ? "on" : "off"));
                }
                return ok(new JSONObject().put("support", true).put("enable", apEnabled));
            case "config.event.push":
                if (params.containsKey("enable")) {
                    pushEnabled = params.get("enable").equals("yes");
                }
                return ok(new JSONObject().put("enable", pushEnabled ? "yes" : "no"));
            case SFC_PROFILE_FUNC:
            case SFC_INFO_FUNC:
                if (!sfcLicenceValid && (func.equals(SFC_INFO_FUNC) || write)) {
                    return fail(404, "SpeedFusion Cloud licence not found");
                }
                return func.equals(SFC_INFO_FUNC) ? sfcInfo(json) : sfcProfile(json);
            case "cmd.config.apply":
                if (sfcPending != null) {
                    sfcInfo = sfcPending;
                    sfcPending = null;
                }
                return ok(null);
        }
        return fail(400, "Unsupported function");
    }

    private JSONObject login(HttpExchange exchange, String username, String password) throws JSONException {
        // Only these two fixed accounts log in, where a real router checks the accounts configured
        // on it.
        boolean isAdmin = ADMIN_USERNAME.equals(username) && ADMIN_PASSWORD.equals(password);
        if (!isAdmin && !(USER_USERNAME.equals(username) && USER_PASSWORD.equals(password))) {
            return fail(401, "Invalid username or password");
        }
        String session = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(new SecureRandom().nextLong());
        sessions.put(session, isAdmin);
        exchange.getResponseHeaders().add("Set-Cookie", cookieName + "=" + session + "; Path=/; HttpOnly");
        JSONObject permission = new JSONObject().put("GET", 1).put("POST", isAdmin ? 1 : 0);
        return ok(new JSONObject().put("permission", permission));
    }

    private static JSONObject ok(Object response) throws JSONException {
        JSONObject reply = new JSONObject().put("stat", "ok");
        return response != null ? reply.put("response", response) : reply;
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    private void log(String func, String message) {
        String time = new SimpleDateFormat("MMM d HH:mm:ss", Locale.US).format(new Date());
        logs.computeIfAbsent(func, f -> new ArrayList<>()).add(0, time + " " + message);
    }

    // ========== SpeedFusion Cloud ==========

    private JSONObject sfcProfile(JSONObject json) throws JSONException {
        JSONObject profiles = device.getJSONObject("sfcProfile");
        JSONArray order = profiles.getJSONArray("order");
        String action = json != null ? json.optString("action") : "";
        if (action.equals("add")) {
            JSONArray list = json.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                JSONObject relay = item.optJSONObject("speedfusionConnectRelay");
                String cityCode = relay != null ? relayLocationCode() : item.optString("cityCode", "");
                int id = 0;
                for (int j = 0; j < order.length(); j++) {
                    id = Math.max(id, order.getInt(j));
                }
                id++;
                JSONObject profile = new JSONObject()
                        .put("name", item.optString("name"))
                        .put("enable", item.optBoolean("enable", true)).put("cityCode", cityCode)
                        .put("tunnel", new JSONObject().put("id", 1).put("name", item.getJSONObject("tunnel").optString("name"))
                                .put("chain", new JSONArray().put(id)));
                if (relay != null) {
                    profile.put("speedfusionConnectRelay", new JSONObject().put("joinCode", relay.getString("joinCode")));
                }
                profiles.put(String.valueOf(id), profile);
                order.put(id);
            }
            return ok(null);
        }
        if (action.equals("remove")) {
            JSONObject profile = profiles.optJSONObject(String.valueOf(json.getInt("id")));
            if (profile == null) {
                return fail(400, "Profile not found");
            }
            JSONArray chain = profile.getJSONObject("tunnel").optJSONArray("chain");
            List<Integer> removed = new ArrayList<>(List.of(json.getInt("id")));
            for (int i = 0; chain != null && i < chain.length(); i++) {
                removed.add(chain.getInt(i));
            }
            List<String> removedKeys = new ArrayList<>();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < order.length(); i++) {
                int id = order.getInt(i);
                if (removed.contains(id)) {
                    JSONObject gone = (JSONObject) profiles.remove(String.valueOf(id));
                    removedKeys.add(gone.getString("cityCode") + "-" + gone.getJSONObject("tunnel").optInt("id", 1));
                } else {
                    kept.put(id);
                }
            }
            profiles.put("order", kept);
            for (JSONObject info : new JSONObject[]{sfcInfo, sfcPending}) {
                for (int s = 0; info != null && s < SFC_SECTIONS.length; s += 2) {
                    JSONArray items = info.getJSONArray(SFC_SECTIONS[s]);
                    for (int i = items.length() - 1; i >= 0; i--) {
                        if (removedKeys.contains(profileKey(items.getJSONObject(i)))) {
                            items.remove(i);
                        }
                    }
                }
            }
            return ok(null);
        }
        JSONObject response = new JSONObject(profiles.toString());
        return ok(response.put("reference", new JSONObject().put("location", device.get("sfcLocation"))));
    }

    private JSONObject sfcInfo(JSONObject json) throws JSONException {
        String action = json != null ? json.optString("action") : "";
        if (action.equals("update") || action.equals("remove")) {
            if (sfcPending == null) {
                sfcPending = new JSONObject(sfcInfo.toString());
            }
            for (int s = 0; s < SFC_SECTIONS.length; s += 2) {
                JSONArray changes = json.optJSONArray(SFC_SECTIONS[s]);
                JSONArray items = sfcPending.getJSONArray(SFC_SECTIONS[s]);
                for (int c = 0; changes != null && c < changes.length(); c++) {
                    JSONObject change = changes.getJSONObject(c);
                    String id = change.getString(SFC_SECTIONS[s + 1]);
                    for (int i = items.length() - 1; i >= 0; i--) {
                        if (items.getJSONObject(i).getString(SFC_SECTIONS[s + 1]).equals(id)) {
                            items.remove(i);
                        }
                    }
                    if (action.equals("update")) {
                        JSONObject relay = change.optJSONObject("speedfusionConnectRelay");
                        String cityCode = relay != null ? relayProfileCityCode(relay.getString("joinCode")) : change.optString("cityCode", null);
                        if (cityCode == null) {
                            return fail(400, "Profile not found");
                        }
                        JSONObject item = new JSONObject(change.toString()).put("cityCode", cityCode)
                                .put("tunnelId", change.optInt("tunnelId", 1));
                        item.remove("speedfusionConnectRelay");
                        items.put(item);
                    }
                }
            }
            return ok(null);
        }
        JSONObject response = new JSONObject(sfcInfo.toString());
        return ok(response.put("reference", new JSONObject().put("saas", device.get("sfcService"))));
    }

    /** City code of the first relay location, which relay profiles take. */
    private String relayLocationCode() throws JSONException {
        JSONArray locations = device.getJSONArray("sfcLocation");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).optBoolean("sfh")) {
                return locations.getJSONObject(i).getString("cityCode");
            }
        }
        return "";
    }

    /** City code of the relay profile with this join code, or null. */
    private String relayProfileCityCode(String joinCode) throws JSONException {
        JSONObject profiles = device.getJSONObject("sfcProfile");
        JSONArray order = profiles.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            JSONObject profile = profiles.getJSONObject(order.getString(i));
            JSONObject relay = profile.optJSONObject("speedfusionConnectRelay");
            if (relay != null && joinCode.equals(relay.optString("joinCode"))) {
                return profile.getString("cityCode");
            }
        }
        return null;
    }

    private static String profileKey(JSONObject item) {
        return item.optString("cityCode") + "-" + item.optInt("tunnelId", 1);
    }

    private static String sectionField(String section) {
        for (int s = 0; s < SFC_SECTIONS.length; s += 2) {
            if (SFC_SECTIONS[s].equals(section)) {
                return SFC_SECTIONS[s + 1];
            }
        }
        throw new IllegalArgumentException(section);
    }

    // ========== admin.cgi ==========

    private String admin(Map<String, String> params, Boolean admin) {
        if (admin == null) {
            return "Unauthorized";
        }
        if (!admin) {
            return "Permission denied";
        }
        JSONObject wan = device.optJSONObject("wan").optJSONObject(String.valueOf(params.get("conn_id")));
        if (!"WWAN_priority_modify".equals(params.get("section")) || wan == null) {
            return "Error: invalid request";
        }
        try {
            boolean enable = "yes".equals(params.get("enable"));
            int priority = enable ? Integer.parseInt(params.get("group")) + 1 : -1;
            wan.put("enable", enable).put("message", enable ? "Connected" : "Disabled").put("statusLed", enable ? "green" : "gray");
            if (enable) {
                wan.put("priority", priority);
            } else {
                wan.remove("priority");
            }
            log("status.log", "WAN: " + wan.optString("name") + (enable ? " priority set to " + priority : " disabled"));
        } catch (JSONException | NumberFormatException e) {
            return "Error: invalid group";
        }
        return "Success";
    }

    // ========== data.cgi and linkusage.cgi (XML) ==========

    private String data(String option) {
        StringBuilder x = new StringBuilder("<data>");
        if ("sysinfo".equals(option)) {
            x.append("<sysinfo><name>").append(NAME).append("</name><product_name>").append(MODEL)
                    .append("</product_name><hardware_revision>").append(HARDWARE_REVISION)
                    .append("</hardware_revision><serial>").append(SERIAL).append("</serial><version>").append(FIRMWARE)
                    .append("</version><modem_package>").append(MODEM_PACKAGE).append("</modem_package></sysinfo>");
        } else if ("lan".equals(option)) {
            JSONObject lan = device.optJSONObject("lan");
            x.append("<lan><profile id=\"0\"><name>Untagged LAN</name><network_list id=\"0\"><network id=\"0\"><ip>")
                    .append(lan.optString("ip")).append("</ip><mask>").append(lan.optString("mask"))
                    .append("</mask></network></network_list></profile></lan>");
        } else if ("wlan".equals(option)) {
            x.append("<wlan_summary>").append(apEnabled ? "<wlan_running/>" : "");
            JSONArray ssids = device.optJSONArray("ssid");
            for (int i = 0; i < ssids.length(); i++) {
                JSONObject s = ssids.optJSONObject(i);
                x.append("<wlan id=\"").append(s.optInt("id")).append("\"><ssid>").append(s.optString("ssid"))
                        .append("</ssid><security>").append(s.optString("security")).append("</security>")
                        .append(s.optBoolean("enable") ? "<enable>yes</enable>" : "")
                        .append(s.optBoolean("psk") ? "<use_psk/>" : "").append("</wlan>");
            }
            x.append("</wlan_summary>");
        } else if ("cpuload".equals(option)) {
            // Always the fixed 12.5 from DEVICE, where a working router reports its current load.
            x.append("<cpuload><load_percent>").append(device.optDouble("cpuLoad")).append("</load_percent></cpuload>");
        } else if ("uptime".equals(option)) {
            long elapsed = (System.currentTimeMillis() - bootMillis) / 1000;
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            x.append("<uptime><info>").append(String.format(Locale.US, "%d days %d hours %d minutes",
                            elapsed / 86400, elapsed / 3600 % 24, elapsed / 60 % 60))
                    .append("</info><elapsed>").append(elapsed).append("</elapsed></uptime><systime>")
                    .append(format.format(new Date())).append("</systime>");
        } else if ("client_info".equals(option)) {
            x.append("<client_status><client_list>");
            JSONArray clients = device.optJSONArray("client");
            for (int i = 0; i < clients.length(); i++) {
                JSONObject c = clients.optJSONObject(i);
                long ipn = 0;
                for (String part : c.optString("ip").split("\\.")) {
                    ipn = ipn * 256 + Integer.parseInt(part);
                }
                x.append("<client type=\"").append(c.optInt("type")).append("\"><ipn>").append(ipn)
                        .append("</ipn><ip id=\"").append(c.optBoolean("dhcp") ? 1 : 0).append("\">").append(c.optString("ip"))
                        .append("</ip>").append(c.has("lease") ? "<lease>" + c.optInt("lease") + "</lease>" : "")
                        .append("<mac>").append(c.optString("mac")).append("</mac><name>").append(c.optString("name"))
                        .append("</name>").append(c.optBoolean("active") ? "<active/>" : "")
                        .append("<rate_up>").append(c.optInt("up")).append("</rate_up><rate_down>").append(c.optInt("down"))
                        .append("</rate_down>");
                if (c.has("ssid")) {
                    x.append("<ssid>").append(c.optString("ssid")).append("</ssid><signal>").append(c.optInt("signal"))
                            .append("</signal><signal_level>").append(c.optInt("level")).append("</signal_level>");
                }
                x.append("</client>");
            }
            x.append("</client_list></client_status>");
        } else {
            return null;
        }
        return x.append("</data>").toString();
    }

    private String linkUsage() {
        StringBuilder x = new StringBuilder("<linkusage>");
        JSONObject wans = device.optJSONObject("wan");
        JSONArray order = wans.optJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            String id = order.optString(i);
            JSONArray usage = device.optJSONObject("usage").optJSONArray(id);
            boolean up = wans.optJSONObject(id).optBoolean("enable");
            // Fixed figures from DEVICE's usage table, 0 for a disabled WAN, where a real router
            // measures live traffic on each link.
            x.append("<link id=\"").append(id).append("\"><bandwidth><unit>kbps</unit><inbound><overall>")
                    .append(up ? usage.optLong(0) : 0).append("</overall></inbound><outbound><overall>")
                    .append(up ? usage.optLong(1) : 0).append("</overall></outbound></bandwidth></link>");
        }
        return x.append("</linkusage>").toString();
    }

    public static void main(String[] args) throws IOException {
        RouterStandIn router = new RouterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        router.start();
        Runtime.getRuntime().addShutdownHook(new Thread(router::stop));
        System.out.println("Router stand-in on http://127.0.0.1:" + router.httpPort()
                + " and https://127.0.0.1:" + router.httpsPort());
    }
}
