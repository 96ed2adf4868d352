/*
 * Stand-in for the vendor's push server, which cannot be had here. It serves /reg (action seek
 * registers the app's token, fetch returns the serial-to-flags map stored for that token, update
 * stores the reg_sn[] entries, flags 0 removing a serial) and /uploadlog.php (a multipart debug
 * report, stored and answered with a new reportId), as router-api.md section 7 describes. Plain
 * http on 127.0.0.1.
 * Command line: java -cp ... standin.PushServerStandIn [port]  (0 or none = free port)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServerStandIn {
    private static final Pattern PART = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"[^\"]*\")?\r\n(?:Content-Type: [^\r\n]*\r\n)?\r\n(.*)",
            Pattern.DOTALL);

    private final int wantedPort;
    private HttpServer server;
    private ExecutorService executor;

    /** Token → seek fields (platform, dev_model, dev_name, app_version, app_build). */
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    /** Token → serial → event flags. */
    private final Map<String, Map<String, Integer>> devices = new HashMap<>();
    /** Report id → parts (tid, platform, file). */
    private final Map<String, Map<String, String>> reports = new HashMap<>();

    public PushServerStandIn(int port) {
        wantedPort = port;
    }

    public void start() throws IOException {
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The seek fields stored for a token, or null if it never registered. */
    public synchronized Map<String, String> registration(String token) {
        return registrations.get(token);
    }

    /** The serial-to-flags map stored for a token. */
    public synchronized Map<String, Integer> devices(String token) {
        return new TreeMap<>(devices.getOrDefault(token, new HashMap<>()));
    }

    /** The parts of a stored debug report (tid, platform, file), or null. */
    public synchronized Map<String, String> report(String reportId) {
        return reports.get(reportId);
    }

    /**
     * Requests are only recorded: nothing here ever sends a notification to a phone, unlike the
     * vendor's push server, which exists to deliver router events to registered apps.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/reg") || path.equals("/uploadlog.php"))) {
            RouterStandIn.reply(exchange, 404, "text/plain", "Not Found");
            return;
        }
        try {
            JSONObject reply;
            synchronized (this) {
                reply = path.equals("/reg") ? reg(body) : upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
            RouterStandIn.reply(exchange, 200, "application/json", reply.toString());
        } catch (JSONException e) {
            RouterStandIn.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private JSONObject reg(String body) throws JSONException {
        Map<String, String> form = RouterStandIn.form(body);
        String token = form.get("tid");
        String action = String.valueOf(form.get("action"));
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("stat", "fail").put("message", "Missing tid");
        }
        switch (action) {
            case "seek":
                form.remove("action");
                form.remove("tid");
                registrations.put(token, form);
                return new JSONObject().put("stat", "ok");
            case "fetch":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> device : devices(token).entrySet()) {
                    list.put(new JSONObject().put("sn", device.getKey()).put("type", device.getValue()));
                }
                return new JSONObject().put("stat", "ok").put("device", list);
            case "update":
                Map<String, Integer> map = devices.computeIfAbsent(token, t -> new HashMap<>());
                for (String[] pair : RouterStandIn.pairs(body)) {
                    int bar = pair[1].lastIndexOf('|');
                    if (pair[0].equals("reg_sn[]") && bar > 0) {
                        int flags = Integer.parseInt(pair[1].substring(bar + 1));
                        if (flags == 0) {
                            map.remove(pair[1].substring(0, bar));
                        } else {
                            map.put(pair[1].substring(0, bar), flags);
                        }
                    }
                }
                return new JSONObject().put("stat", "ok");
        }
        return new JSONObject().put("stat", "fail").put("message", "Unknown action");
    }

    private JSONObject upload(String contentType, String body) throws JSONException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(contentType));
        Map<String, String> parts = new HashMap<>();
        if (boundary.find()) {
            for (String section : body.split("\r?\n?--" + Pattern.quote(boundary.group(1)))) {
                Matcher part = PART.matcher(section.replaceFirst("^\r\n", ""));
                if (part.matches()) {
                    parts.put(part.group(1), part.group(2));
                }
            }
        }
        if (!parts.containsKey("file")) {
            return new JSONObject().put("success", "0").put("reportId", "");
        }
        String reportId = String.format("RU-%04d", reports.size() + 1);
        reports.put(reportId, parts);
        return new JSONObject().put("success", "1").put("reportId", reportId);
    }

    public static void main(String[] args) throws IOException {
        PushServerStandIn push = new PushServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        push.start();
        Runtime.getRuntime().addShutdownHook(new Thread(push::stop));
        System.out.println("Push server stand-in on http://127.0.0.1:" + push.port());
    }
}
