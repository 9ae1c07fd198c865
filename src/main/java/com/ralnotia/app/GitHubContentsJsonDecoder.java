/*
 * Pulls the base64 "content" field out of a raw contents response body and returns the decoded
 * bytes. Any unusable input gives null: an empty body, JSON that is not an object, a missing, null
 * or blank field, or any parse or decode error.
 */
package com.ralnotia.app;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public final class GitHubContentsJsonDecoder {

    private GitHubContentsJsonDecoder() {}

    public static byte[] decodeContentBytes(@Nullable byte[] responseBodyBytes) {
        MainThreadGuard.assertNotMainThread("GitHubContentsJsonDecoder.decodeContentBytes");
        if (responseBodyBytes == null || responseBodyBytes.length == 0) {
            return null;
        }
        try {
            String responseBody = new String(responseBodyBytes, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(responseBody);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject obj = root.getAsJsonObject();
            if (!obj.has("content") || obj.get("content").isJsonNull()) {
                return null;
            }
            String base64 = obj.get("content").getAsString();
            if (base64 == null || base64.trim().isEmpty()) {
                return null;
            }
            // Line breaks inside the encoded text are removed before decoding.
            base64 = base64.replaceAll("\\s+", "");
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception ignored) {
            return null;
        }
    }
}
