/*
 * Reads, lists and writes files through a repository contents REST endpoint, using OkHttp for
 * blocking calls and Gson for the JSON. The constructor reduces the configured repository URL to a
 * prefix ending in "/contents/". Each call appends a normalized, percent-encoded path to that
 * prefix and adds a token Authorization header when a token is set. Without a valid prefix the
 * client is unconfigured: reads return null, listings return empty and writes throw. File content
 * is base64 in both directions, and a write returns the new sha so the caller can pass it as
 * previousSha on the next update.
 */
package com.ralnotia.app;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class GitHubContentsClient {
    private static final String TAG = "RalnoTia.GitHub";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The decoded UTF-8 text of a file together with its blob sha from the response.
     */
    public static final class ReadResult {
        public final String sha;
        public final String content;

        ReadResult(String sha, String content) {
            this.sha = sha;
            this.content = content;
        }
    }

    /**
     * One listing item; any field missing from the response is an empty string.
     */
    public static final class DirEntry {
        public final String name;
        public final String path;
        public final String sha;
        public final String type;

        DirEntry(String name, String path, String sha, String type) {
            this.name = name;
            this.path = path;
            this.sha = sha;
            this.type = type;
        }
    }

    private final OkHttpClient client;
    private final String contentsPrefix;
    private final String token;

    /**
     * A null client falls back to the factory's client. A null token becomes empty, so no
     * Authorization header is sent.
     */
    public GitHubContentsClient(@Nullable OkHttpClient client, @Nullable String repoUrl, @Nullable String token) {
        if (client == null) {
            Log.w(TAG, "OkHttpClient is null; creating default GitHub client");
        }
        this.client = client != null ? client : HttpClientFactory.getGitHubClient();
        this.token = token == null ? "" : token;
        this.contentsPrefix = deriveContentsPrefix(repoUrl);
    }

    public boolean isConfigured() {
        return !TextUtils.isEmpty(contentsPrefix);
    }

    /**
     * Returns null when unconfigured or on 404. Other failures, including a JSON object that
     * carries a "message" field, throw IOException.
     */
    @Nullable
    public ReadResult readTextFile(@NonNull String repoPath) throws IOException {
        MainThreadGuard.assertNotMainThread("GitHubContentsClient.readTextFile");
        if (!isConfigured()) {
            return null;
        }
        String url = buildContentsUrl(repoPath);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/vnd.github+json");
        addAuthHeader(builder);
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404) {
                return null;
            }
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("GitHub read failed: " + response.code());
            }
            String payload;
            try {
                payload = body.string();
            } catch (Exception ex) {
                throw new IOException("GitHub read failed: body read error", ex);
            }

            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(payload);
            } catch (Exception ex) {
                throw new IOException("GitHub read failed: JSON parse error", ex);
            }

            if (parsed == null || !parsed.isJsonObject()) {
                throw new IOException("GitHub read returned non-object JSON");
            }

            JsonObject object = parsed.getAsJsonObject();
            // A response object with a "message" field is treated as an error even when the status
            // is a success.
            if (object.has("message") && object.get("message").isJsonPrimitive()) {
                throw new IOException("GitHub read failed: " + object.get("message").getAsString());
            }

            String sha = getString(object, "sha", "");
            String content = getString(object, "content", "");
            if (TextUtils.isEmpty(content)) {
                return new ReadResult(sha, "");
            }
            // Encoded content may be split across lines, so all whitespace is removed before
            // decoding; the bytes are then read as UTF-8.
            byte[] decoded = android.util.Base64.decode(content.replaceAll("\\s+", ""), android.util.Base64.DEFAULT);
            return new ReadResult(sha, new String(decoded, StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns an empty list when unconfigured or on 404. A listing must be a JSON array, and
     * entries that are not objects are skipped.
     */
    @NonNull
    public List<DirEntry> listDirectory(@NonNull String dirPath) throws IOException {
        MainThreadGuard.assertNotMainThread("GitHubContentsClient.listDirectory");
        if (!isConfigured()) {
            return Collections.emptyList();
        }
        String url = buildContentsUrl(dirPath);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/vnd.github+json");
        addAuthHeader(builder);
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404) {
                return Collections.emptyList();
            }
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("GitHub list failed: " + response.code());
            }
            String payload;
            try {
                payload = body.string();
            } catch (Exception ex) {
                throw new IOException("GitHub list failed: body read error", ex);
            }

            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(payload);
            } catch (Exception ex) {
                throw new IOException("GitHub list failed: JSON parse error", ex);
            }

            // An object response fails here: with its message if it carries one, otherwise with
            // the unexpected-shape error.
            if (parsed == null || !parsed.isJsonArray()) {
                if (parsed != null && parsed.isJsonObject()) {
                    JsonObject obj = parsed.getAsJsonObject();
                    if (obj.has("message") && obj.get("message").isJsonPrimitive()) {
                        throw new IOException("GitHub list failed: " + obj.get("message").getAsString());
                    }
                }
                throw new IOException("GitHub list failed: unexpected JSON shape");
            }

            JsonArray array = parsed.getAsJsonArray();
            List<DirEntry> entries = new ArrayList<>();
            for (JsonElement element : array) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                String name = getString(entry, "name", "");
                String path = getString(entry, "path", "");
                String sha = getString(entry, "sha", "");
                String type = getString(entry, "type", "");
                entries.add(new DirEntry(name, path, sha, type));
            }
            return entries;
        }
    }

    /**
     * Creates or updates a file with a PUT. previousSha is sent only when non-empty and must be
     * the current blob sha to update an existing file; a null message becomes "Update <path>".
     * Unlike reads, a 404 is not special-cased and throws.
     */
    @NonNull
    public String writeTextFile(@NonNull String repoPath,
                                @Nullable String content,
                                @Nullable String previousSha,
                                @Nullable String commitMessage) throws IOException {
        MainThreadGuard.assertNotMainThread("GitHubContentsClient.writeTextFile");
        if (!isConfigured()) {
            throw new IOException("GitHub contents client is not configured");
        }
        String url = buildContentsUrl(repoPath);
        String safeContent = content == null ? "" : content;
        // NO_WRAP keeps the base64 on one line inside the JSON string.
        String encodedContent = Base64.encodeToString(safeContent.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JsonObject payload = new JsonObject();
        payload.addProperty("message", commitMessage == null ? ("Update " + repoPath) : commitMessage);
        payload.addProperty("content", encodedContent);
        if (!TextUtils.isEmpty(previousSha)) {
            payload.addProperty("sha", previousSha);
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .put(RequestBody.create(payload.toString(), JSON))
                .header("Accept", "application/vnd.github+json");
        addAuthHeader(builder);
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("GitHub write failed: " + response.code());
            }
            String resp;
            try {
                resp = body.string();
            } catch (Exception ex) {
                throw new IOException("GitHub write failed: body read error", ex);
            }

            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(resp);
            } catch (Exception ex) {
                throw new IOException("GitHub write failed: JSON parse error", ex);
            }

            if (parsed == null || !parsed.isJsonObject()) {
                throw new IOException("GitHub write failed: unexpected JSON shape");
            }

            JsonObject object = parsed.getAsJsonObject();
            if (object.has("message") && object.get("message").isJsonPrimitive()) {
                throw new IOException("GitHub write failed: " + object.get("message").getAsString());
            }
            JsonObject contentObj = null;
            if (object.has("content") && object.get("content").isJsonObject()) {
                contentObj = object.getAsJsonObject("content");
            }
            // The new sha is read from the nested "content" object; a response without it is
            // treated as a failed write.
            String sha = contentObj != null ? getString(contentObj, "sha", "") : "";
            if (!TextUtils.isEmpty(sha)) {
                return sha;
            }
            throw new IOException("GitHub write failed: missing content sha in response");
        }
    }

    /**
     * Uses the "token <value>" scheme; with an empty token the request goes without authorization.
     */
    private void addAuthHeader(@NonNull Request.Builder builder) {
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "token " + token);
        }
    }

    /**
     * Invalid path segments surface as IOException, so callers handle a single exception type. A
     * blank path yields the prefix itself.
     */
    @NonNull
    private String buildContentsUrl(@NonNull String repoPath) throws IOException {
        String encoded;
        try {
            encoded = encodeRepoPath(repoPath);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid repoPath", ex);
        }
        return contentsPrefix + encoded;
    }

    /**
     * Keeps the URL up to and including "/contents/", dropping any query, fragment and path after
     * it; e.g. ".../repos/o/r/contents/data?ref=x" gives ".../repos/o/r/contents/". Returns empty,
     * leaving the client unconfigured, when "/repos/" or a later "/contents/" is missing.
     */
    @NonNull
    private static String deriveContentsPrefix(@Nullable String repoUrl) {
        if (TextUtils.isEmpty(repoUrl)) {
            return "";
        }
        String url = repoUrl;
        int queryIndex = url.indexOf('?');
        if (queryIndex >= 0) {
            url = url.substring(0, queryIndex);
        }
        int hashIndex = url.indexOf('#');
        if (hashIndex >= 0) {
            url = url.substring(0, hashIndex);
        }
        int apiIndex = url.indexOf("/repos/");
        if (apiIndex < 0) {
            return "";
        }
        int contentIndex = url.indexOf("/contents/", apiIndex);
        if (contentIndex < 0) {
            return "";
        }
        return url.substring(0, contentIndex + "/contents/".length());
    }

    /**
     * Turns backslashes into slashes, strips leading "/" and "./", skips empty segments, and
     * percent-encodes each segment with "/" between them. For example, " \docs\a b.txt" becomes
     * "docs/a%20b.txt". A "." or ".." segment throws IllegalArgumentException.
     */
    @NonNull
    private static String encodeRepoPath(@Nullable String repoPath) {
        if (repoPath == null) return "";

        String p = repoPath.trim().replace('\\', '/');

        // Remove leading slashes
        while (p.startsWith("/")) p = p.substring(1);

        // Remove leading "./" segments only (keep dots for normal names)
        while (p.startsWith("./")) p = p.substring(2);

        if (p.isEmpty()) return "";

        String[] parts = p.split("/");
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;

            // Block traversal segments explicitly
            if (".".equals(part) || "..".equals(part)) {
                throw new IllegalArgumentException("Invalid repoPath segment: " + part);
            }

            if (sb.length() > 0) sb.append("/");
            sb.append(urlEncode(part));
        }

        return sb.toString();
    }

    /**
     * Letters, digits and "-_.~" stay as they are; everything else, including spaces, is
     * percent-encoded.
     */
    @NonNull
    private static String urlEncode(@NonNull String value) {
        return Uri.encode(value, "-_.~");
    }

    /**
     * Returns the default for a null object, a missing or JSON null key, or a value that cannot be
     * read as a string.
     */
    private static String getString(@Nullable JsonObject object, @NonNull String key, @NonNull String defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return defaultValue;
        }
    }
}
