// Stands in for the app's backend (content, device endpoints, device-command and content-update
// sockets), the repository contents API, the image host (https) and the live-stream host, all
// answered from a data folder; "{{base}}"/"{{assetsBase}}" in served text become its own URLs.
// Start: java -cp target/test-classes:$(cat target/test-cp.txt) standin.backend.BackendStandIn 8787 stubs/backend/data
// It binds 127.0.0.1 only, prints its URLs and the trust store holding its TLS root, and never grants access.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class BackendStandIn implements Closeable {

    private static final String LOOPBACK = "127.0.0.1";
    public static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();

    private final Path data;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final DeviceStore devices = new DeviceStore();
    private final Set<WebSocket> contentSockets = ConcurrentHashMap.newKeySet();
    /** Content resource name → data file whose change the content socket announces. */
    private final Map<String, Path> contentFiles = new LinkedHashMap<>();
    private final Map<String, Long> contentStamps = new ConcurrentHashMap<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-content-watcher");
        thread.setDaemon(true);
        return thread;
    });
    /** One root and server certificate per class loader, so every instance matches one trust store. */
    private static HandshakeCertificates serverCertificates;
    private static Path trustStore;
    private final java.util.List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();

    private BackendStandIn(Path data) {
        this.data = data.toAbsolutePath().normalize();
        contentFiles.put("app-config", this.data.resolve("app-config.json"));
        contentFiles.put("channels", this.data.resolve("channels.json"));
    }

    /** Starts on the given http port (0 = any); the https image host takes any free port. */
    public static BackendStandIn start(int port, Path data) throws IOException {
        BackendStandIn standIn = new BackendStandIn(data);
        standIn.startServers(port);
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        BackendStandIn standIn = start(port, data);
        System.out.println("[backend] base " + standIn.baseUrl());
        System.out.println("[backend] assets " + standIn.assetsBaseUrl());
        System.out.println("[backend] trust store " + standIn.trustStore() + " (PKCS12, password "
                + new String(TRUST_STORE_PASSWORD) + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://" + LOOPBACK + ":" + http.getPort();
    }

    public String assetsBaseUrl() {
        return "https://" + LOOPBACK + ":" + https.getPort();
    }

    /**
     * PKCS12 store (password TRUST_STORE_PASSWORD) holding the root that signed the image host's
     * certificate; the same file for every instance in this class loader.
     */
    public Path trustStore() {
        return trustStore;
    }

    /** "METHOD path" of every request answered so far, oldest first. */
    public java.util.List<String> served() {
        return served;
    }

    public DeviceStore devices() {
        return devices;
    }

    /** Announces a changed content resource ("app-config", "channels") on the content socket. */
    public void touch(String resource) {
        JsonObject message = new JsonObject();
        message.addProperty("event", "content_updated");
        JsonArray resources = new JsonArray();
        resources.add(resource);
        message.add("resources", resources);
        System.out.println("[backend] content updated " + resource);
        for (WebSocket socket : contentSockets) {
            socket.send(message.toString());
        }
    }

    @Override
    public void close() {
        watcher.shutdownNow();
        for (MockWebServer server : new MockWebServer[]{http, https}) {
            try {
                server.shutdown();
            } catch (IOException ignored) {
            }
        }
    }

    private void startServers(int port) throws IOException {
        https.useHttps(tls(data).sslSocketFactory(), false);
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return log(request, assets(request));
            }
        });
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return log(request, api(request));
            }
        });
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        http.start(loopback, port);
        https.start(loopback, 0);

        for (Map.Entry<String, Path> entry : contentFiles.entrySet()) {
            contentStamps.put(entry.getKey(), modifiedAt(entry.getValue()));
        }
        watcher.scheduleWithFixedDelay(this::pollContentFiles, 500, 500, TimeUnit.MILLISECONDS);
    }

    private static synchronized HandshakeCertificates tls(Path data) throws IOException {
        if (serverCertificates != null) {
            return serverCertificates;
        }
        // The root is kept in the data folder, so the trust store that the JVM is given at start
        // (surefire's argLine) holds it before the app builds its TLS setup.
        HeldCertificate root = HeldCertificate.decode(Files.readString(data.resolve("tls/root.pem")));
        HeldCertificate server = new HeldCertificate.Builder()
                .signedBy(root)
                .commonName(LOOPBACK)
                .addSubjectAlternativeName(LOOPBACK)
                .addSubjectAlternativeName("localhost")
                .build();
        trustStore = data.resolve("tls/truststore.p12");
        serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(server, root.certificate())
                .build();
        return serverCertificates;
    }

    private void pollContentFiles() {
        for (Map.Entry<String, Path> entry : contentFiles.entrySet()) {
            long stamp = modifiedAt(entry.getValue());
            Long previous = contentStamps.put(entry.getKey(), stamp);
            if (previous != null && previous != stamp) {
                touch(entry.getKey());
            }
        }
    }

    private static long modifiedAt(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return -1L;
        }
    }

    // ── http: API, sockets, contents API, streams ──────────────────────────────

    private MockResponse api(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        if ("GET".equals(method)) {
            switch (path) {
                case "/api/v1/content/app-config":
                    return dataJson("app-config.json");
                case "/api/v1/content/channels":
                    return dataJson("channels.json");
                case "/ws/device":
                    return deviceSocket(url);
                case "/ws/content":
                    return contentSocket();
                case "/youtube/watch":
                    return youtube(url.queryParameter("v"));
                default:
                    break;
            }
            if (path.startsWith("/repos/")) {
                return contents(url);
            }
            if (path.startsWith("/hls/")) {
                return file(data.resolve("hls"), url.pathSegments().subList(1, url.pathSize()));
            }
        } else if ("POST".equals(method)) {
            if (path.startsWith("/api/v1/devices/") || path.startsWith("/api/v2/devices/")) {
                return device(path, request);
            }
            if ("/operator/post".equals(path)) {
                return operatorPost(request);
            }
        }
        return error(404, "Not Found");
    }

    private MockResponse dataJson(String name) {
        Path file = data.resolve(name);
        if (!Files.isRegularFile(file)) {
            return error(404, "Not Found");
        }
        return json(200, substitute(read(file)));
    }

    private MockResponse device(String path, RecordedRequest request) {
        JsonObject body = parseObject(request.getBody().readUtf8());
        if (body == null) {
            return error(400, "body must be a JSON object");
        }
        String installationId = string(body, "installationId");
        String token = string(body, "deviceToken");
        if (installationId.isEmpty()) {
            return error(400, "installationId is required");
        }
        boolean bootstrap = "/api/v2/devices/bootstrap".equals(path);
        String missing = bootstrap ? firstMissing(body, "platform", "appVersion") : missingField(path, body);
        if (missing == null) {
            return error(404, "Not Found");
        }
        if (bootstrap) {
            if (!missing.isEmpty()) {
                return error(400, missing + " is required");
            }
            DeviceStore.Device device = devices.register(installationId, token);
            if (device == null) {
                return error(401, "unknown device token");
            }
            devices.record(device, "bootstrap", body);
            JsonObject state = devices.stateOf(device);
            state.addProperty("deviceToken", device.token);
            return json(200, state.toString());
        }
        DeviceStore.Device device = devices.authenticate(installationId, token);
        if (device == null) {
            return error(401, "unknown device token");
        }
        if (!missing.isEmpty()) {
            return error(400, missing + " is required");
        }
        String kind = path.substring(path.lastIndexOf('/') + 1);
        if (device.refused.contains(kind)) {
            devices.record(device, "refused-" + kind, body);
            return error(401, "unknown device token");
        }
        devices.record(device, kind, body);
        if ("command-ack".equals(kind)) {
            for (JsonElement ack : body.getAsJsonArray("acks")) {
                JsonObject item = ack.getAsJsonObject();
                devices.acknowledge(device, string(item, "commandId"), string(item, "status"));
            }
        }
        if ("heartbeat".equals(kind)) {
            return json(200, devices.stateOf(device).toString());
        }
        return json(200, "{\"ok\":true}");
    }

    /** Null for an unknown endpoint, "" when the fields the app sends are all there. */
    private static String missingField(String path, JsonObject body) {
        switch (path) {
            case "/api/v1/devices/heartbeat":
                return firstMissing(body, "state", "channelId", "channelName", "playbackState");
            case "/api/v1/devices/payment-intent":
                return "";
            case "/api/v2/devices/favorites":
                return firstMissingInArray(body, "favorites", "channelId");
            case "/api/v2/devices/analytics-snapshot": {
                JsonElement summary = body.get("summary");
                if (summary == null || !summary.isJsonObject()) {
                    return "summary";
                }
                String missing = firstMissing(summary.getAsJsonObject(),
                        "totalWatchMinutes", "totalActiveMinutes", "sessionCount");
                return missing.isEmpty() ? firstMissingInArray(summary.getAsJsonObject(), "topChannels", "channelId")
                        : "summary." + missing;
            }
            case "/api/v2/devices/post-impression":
            case "/api/v2/devices/post-click":
                return string(body, "deliveryId").isEmpty() ? "deliveryId"
                        : firstMissing(body, "scope", "url", "source");
            case "/api/v1/devices/command-ack":
                return firstMissingInArray(body, "acks", "commandId");
            default:
                return null;
        }
    }

    private static String firstMissing(JsonObject body, String... names) {
        for (String name : names) {
            if (!body.has(name)) {
                return name;
            }
        }
        return "";
    }

    private static String firstMissingInArray(JsonObject body, String arrayName, String itemField) {
        JsonElement array = body.get(arrayName);
        if (array == null || !array.isJsonArray()) {
            return arrayName;
        }
        for (JsonElement item : array.getAsJsonArray()) {
            if (!item.isJsonObject() || string(item.getAsJsonObject(), itemField).isEmpty()) {
                return arrayName + "[]." + itemField;
            }
        }
        return "";
    }

    /** Process form of the operator call: {"installationId","text","url","buttonLabel"} or {"installationId","clear":true}. */
    private MockResponse operatorPost(RecordedRequest request) {
        JsonObject body = parseObject(request.getBody().readUtf8());
        if (body == null || string(body, "installationId").isEmpty()) {
            return error(400, "installationId is required");
        }
        boolean clear = body.has("clear") && body.get("clear").isJsonPrimitive() && body.get("clear").getAsBoolean();
        if (!clear && string(body, "text").isEmpty()) {
            return error(400, "text is required");
        }
        String installationId = string(body, "installationId");
        String commandId = clear
                ? devices.postClear(installationId)
                : devices.postUpdate(installationId, string(body, "text"), string(body, "url"), string(body, "buttonLabel"));
        if (commandId == null) {
            return error(404, "unknown device");
        }
        JsonObject out = new JsonObject();
        out.addProperty("commandId", commandId);
        return json(200, out.toString());
    }

    private MockResponse deviceSocket(HttpUrl url) {
        String installationId = url.queryParameter("installationId");
        DeviceStore.Device device = devices.authenticate(
                installationId != null ? installationId : "", url.queryParameter("deviceToken"));
        if (device == null) {
            return error(401, "unknown device token");
        }
        return new MockResponse().withWebSocketUpgrade(new TrackedSocket(device.sockets));
    }

    private MockResponse contentSocket() {
        return new MockResponse().withWebSocketUpgrade(new TrackedSocket(contentSockets));
    }

    /** Keeps an open server-side socket in a set until it closes. */
    private static final class TrackedSocket extends WebSocketListener {
        private final Set<WebSocket> sockets;

        TrackedSocket(Set<WebSocket> sockets) {
            this.sockets = sockets;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    /** GET /repos/{owner}/{repo}/contents/{path}: a file as base64 content with its blob sha, or a folder listing. */
    private MockResponse contents(HttpUrl url) {
        java.util.List<String> segments = url.pathSegments();
        // Any query such as ref is ignored and each repo is read from one data folder, whereas
        // GitHub's contents API picks the branch or commit from ref.
        if (segments.size() < 4 || !"contents".equals(segments.get(3))) {
            return error(404, "Not Found");
        }
        Path root = resolveInside(data.resolve("contents"), segments.subList(1, 3));
        java.util.List<String> inRepo = segments.subList(4, segments.size());
        Path target = root != null ? resolveInside(root, inRepo) : null;
        if (target == null || !Files.exists(target)) {
            return error(404, "Not Found");
        }
        String repoPath = String.join("/", inRepo);
        if (Files.isDirectory(target)) {
            JsonArray listing = new JsonArray();
            try (Stream<Path> children = Files.list(target)) {
                children.sorted().forEach(child -> {
                    String name = child.getFileName().toString();
                    boolean dir = Files.isDirectory(child);
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", name);
                    entry.addProperty("path", repoPath.isEmpty() ? name : repoPath + "/" + name);
                    // A folder entry gets an empty sha and no entry carries size, url or
                    // download_url, whereas GitHub's contents API gives a folder its tree sha and
                    // lists size and links for each entry.
                    entry.addProperty("sha", dir ? "" : blobSha(substitute(read(child)).getBytes(StandardCharsets.UTF_8)));
                    entry.addProperty("type", dir ? "dir" : "file");
                    listing.add(entry);
                });
            } catch (IOException e) {
                return error(500, e.getMessage());
            }
            return json(200, listing.toString());
        }
        byte[] bytes = substitute(read(target)).getBytes(StandardCharsets.UTF_8);
        // Unlike GitHub's contents API, the file object omits url, html_url, git_url, download_url
        // and _links; its sha is the git blob id of the bytes as served after substitution.
        JsonObject file = new JsonObject();
        file.addProperty("type", "file");
        file.addProperty("name", target.getFileName().toString());
        file.addProperty("path", repoPath);
        file.addProperty("sha", blobSha(bytes));
        file.addProperty("size", bytes.length);
        file.addProperty("encoding", "base64");
        file.addProperty("content", Base64.getMimeEncoder(60, new byte[]{'\n'}).encodeToString(bytes) + "\n");
        return json(200, file.toString());
    }

    /** GET /youtube/watch?v={id}: the video's JSON from youtube/{id}.json, for the extractor stand-in. */
    private MockResponse youtube(String videoId) {
        // Answers a JSON data file where YouTube's watch page answers HTML; only ids of 1 to 64
        // letters, digits, '_' or '-' are looked up.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{1,64}")) {
            return error(404, "Not Found");
        }
        return dataJson("youtube/" + videoId + ".json");
    }

    // ── https: images ──────────────────────────────────────────────────────────

    private MockResponse assets(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (!"GET".equals(request.getMethod()) || url.pathSize() < 2 || !"images".equals(url.pathSegments().get(0))) {
            return error(404, "Not Found");
        }
        Path target = resolveInside(data.resolve("images"), url.pathSegments().subList(1, url.pathSize()));
        if (target == null || !Files.isRegularFile(target)) {
            return error(404, "Not Found");
        }
        byte[] bytes = readBytes(target);
        String etag = "\"" + blobSha(bytes) + "\"";
        // Only an exact single quoted tag matches here; a list of tags, a weak W/ tag or '*' gets
        // the full image, whereas HTTP (RFC 9110) treats those as matches too.
        if (etag.equals(request.getHeader("If-None-Match"))) {
            return new MockResponse().setResponseCode(304).setHeader("ETag", etag);
        }
        return new MockResponse()
                .setHeader("Content-Type", contentType(target))
                .setHeader("ETag", etag)
                .setBody(new Buffer().write(bytes));
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private MockResponse file(Path root, java.util.List<String> segments) {
        Path target = resolveInside(root, segments);
        if (target == null || !Files.isRegularFile(target)) {
            return error(404, "Not Found");
        }
        return new MockResponse()
                .setHeader("Content-Type", contentType(target))
                .setHeader("Cache-Control", "no-cache")
                .setBody(new Buffer().write(readBytes(target)));
    }

    /** Null when a segment would leave root. */
    private static Path resolveInside(Path root, java.util.List<String> segments) {
        Path target = root;
        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..") || segment.contains("/") || segment.contains("\\")) {
                return null;
            }
            target = target.resolve(segment);
        }
        return target.normalize().startsWith(root.normalize()) ? target : null;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private String substitute(String text) {
        return text.replace("{{base}}", baseUrl()).replace("{{assetsBase}}", assetsBaseUrl());
    }

    /** The git blob id the contents API reports as sha. */
    private static String blobSha(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(("blob " + bytes.length + "\0").getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(bytes);
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static String read(Path file) {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(code, body.toString());
    }

    private MockResponse log(RecordedRequest request, MockResponse response) {
        served.add(request.getMethod() + " " + request.getPath());
        System.out.println("[backend] " + request.getMethod() + " " + request.getPath() + " -> " + response.getStatus());
        return response;
    }
}
