/*
 * Stand-in for the admin server, which is not part of this project and is not to be had here. A
 * small HTTP server on 127.0.0.1 that answers the app's admin-sms endpoints from its own state:
 * the SMS and push messages queued in a JSON seed, what the phones have taken and marked, the
 * device tokens and the error reports. Written from the app's calls alone; used by the tests and
 * by the start command (AppStart).
 */
package adminserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminServer {

    private static final Pattern HISTORY = Pattern.compile("/admin-sms/+get-push-history/(\\d+)");
    private static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private final String secret;
    private final Set<Long> assets = new HashSet<>();
    private final List<JsonObject> sms = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final Set<JsonObject> deliveredPushes = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> errorReports = new ArrayList<>();
    private JsonObject lastSentSMS;
    private Long lastConnectedDate;
    private String lastConnectedInstallation;

    /**
     * Seed: {"assets": [7], "sms": [{"id", "number", "message", "smsAssetId"}], "pushes": [the
     * PushMessage fields, with "audit": {"createdOn": epoch millis}]}.
     */
    public AdminServer(String secret, String seedJson) throws IOException {
        this.secret = secret;
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (JsonElement asset : array(seed, "assets")) {
            assets.add(asset.getAsLong());
        }
        for (JsonElement message : array(seed, "sms")) {
            JsonObject copy = message.getAsJsonObject().deepCopy();
            copy.addProperty("status", "ADDED");
            sms.add(copy);
        }
        for (JsonElement push : array(seed, "pushes")) {
            pushes.add(push.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    public synchronized String token(String installationId) {
        return tokens.get(installationId);
    }

    public synchronized String smsStatus(long id) {
        JsonObject message = findSMS(id);
        return message == null ? null : message.get("status").getAsString();
    }

    private static JsonArray array(JsonObject seed, String name) {
        return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String installationId = query.get("installationId");
        String expectedAuth = "Basic " + Base64.getEncoder().encodeToString((installationId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        boolean authorized = installationId != null && expectedAuth.equals(exchange.getRequestHeaders().getFirst("Auth"));
        Matcher history = HISTORY.matcher(path);

        if (path.equals("/admin-sms/status")) {
            respond(exchange, 200, status());
        } else if (path.equals("/admin-sms/check-app-settings")) {
            respond(exchange, authorized ? 200 : 401, message(authorized ? checkAssets(query) : "Cod secret invalid"));
        } else if (!authorized) {
            respond(exchange, 401, "");
        } else if (path.equals("/admin-sms/get-next-sms")) {
            respond(exchange, 200, nextSMS(installationId, asLong(query.get("smsAssetId"))));
        } else if (path.equals("/admin-sms/mark-sent") || path.equals("/admin-sms/mark-failure")) {
            JsonObject message = findSMS(asLong(query.get("id")));
            if (message == null) {
                respond(exchange, 404, "");
                return;
            }
            message.addProperty("status", path.endsWith("mark-sent") ? "SENT" : "FAILED");
            if (path.endsWith("mark-sent")) {
                lastSentSMS = message;
            }
            JsonObject answer = new JsonObject();
            answer.add("id", message.get("id"));
            answer.add("status", message.get("status"));
            respond(exchange, 200, answer.toString());
        } else if (path.equals("/admin-sms/get-push")) {
            JsonArray pending = new JsonArray();
            for (JsonObject push : pushesOf(asLong(query.get("pushAssetId")))) {
                if (deliveredPushes.add(push)) {
                    pending.add(push);
                }
            }
            respond(exchange, 200, pending.size() == 0 ? "" : pending.toString());
        } else if (history.matches()) {
            List<JsonObject> all = pushesOf(asLong(query.get("pushAssetId")));
            all.sort(Comparator.comparingLong((JsonObject push) -> push.getAsJsonObject("audit").get("createdOn").getAsLong()).reversed());
            int from = Integer.parseInt(history.group(1)) * PAGE_SIZE;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(from + PAGE_SIZE, all.size()); i++) {
                page.add(all.get(i));
            }
            respond(exchange, 200, page.toString());
        } else if (path.equals("/admin-sms/enroll-data-message-device")) {
            tokens.put(installationId, query.get("token"));
            respond(exchange, 200, "");
        } else if (path.equals("/admin-sms/error-report") && exchange.getRequestMethod().equals("POST")) {
            errorReports.add(new String(readAll(exchange), StandardCharsets.UTF_8));
            respond(exchange, 200, "");
        } else {
            respond(exchange, 404, "");
        }
    }

    private String checkAssets(Map<String, String> query) {
        for (String name : new String[]{"smsAssetId", "pushAssetId"}) {
            long asset = asLong(query.get(name));
            if (asset != 0 && !assets.contains(asset)) {
                return "Activul cu id-ul " + asset + " nu exista pe server";
            }
        }
        return "OK";
    }

    private String nextSMS(String installationId, long smsAssetId) {
        lastConnectedDate = System.currentTimeMillis();
        lastConnectedInstallation = installationId;
        for (JsonObject message : sms) {
            if (message.get("smsAssetId").getAsLong() == smsAssetId && message.get("status").getAsString().equals("ADDED")) {
                message.addProperty("status", "SENDING");
                JsonObject answer = new JsonObject();
                for (String field : new String[]{"id", "number", "message"}) {
                    answer.add(field, message.get(field));
                }
                return answer.toString();
            }
        }
        return "";
    }

    private String status() {
        JsonObject status = new JsonObject();
        status.add("lastSentSMSMessage", lastSentSMS);
        status.addProperty("unsentSMSMessageQueueSize", sms.stream().filter(m -> !m.get("status").getAsString().equals("SENT")).count());
        status.addProperty("lastConnectedSMSWorkerDate", lastConnectedDate);
        status.addProperty("lastConnectedSMSWorkerImei", lastConnectedInstallation);
        return status.toString();
    }

    private List<JsonObject> pushesOf(long assetId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject push : pushes) {
            if (push.has("assetId") && push.get("assetId").getAsLong() == assetId) {
                found.add(push);
            }
        }
        return found;
    }

    private JsonObject findSMS(long id) {
        for (JsonObject message : sms) {
            if (message.get("id").getAsLong() == id) {
                return message;
            }
        }
        return null;
    }

    private static String message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer.toString();
    }

    private static long asLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
