package com.ralnotia.app;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds one WebSocket to the backend's content-updates endpoint (ws(s)://{base}/ws/content) while
 * running. Every {"event":"content_updated","resources":[...]} message hands the resource names
 * (see AppContentResource) to the listener on the main thread; an empty set means everything.
 * After a close, a failure or an unresolved backend, it tries again after RECONNECT_DELAY_MS
 * (1.5 s).
 */
final class ContentUpdatesSocket extends BackendSocket<ContentUpdatesSocket.Listener> {
    interface Listener {
        void onContentUpdated(Set<String> resources);
    }

    private static final String TAG = "RalnoTia.ContentWS";

    ContentUpdatesSocket() {
        super(TAG, "content updates");
    }

    @Override
    String buildUrlBlocking() throws Exception {
        // The bootstrap resolution blocks, so it runs on the connect thread, not on the main looper.
        String backendBaseUrl = BackendBootstrapResolver.resolveBlocking().backendBaseUrl;
        return TextUtils.isEmpty(backendBaseUrl) ? null : wsBase(backendBaseUrl) + "/ws/content";
    }

    @Override
    void onText(Listener ignored, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        String event = payload.has("event") ? payload.get("event").getAsString() : "";
        if (!"content_updated".equals(event)) {
            return;
        }
        Set<String> resources = new LinkedHashSet<>();
        JsonElement names = payload.get("resources");
        if (names != null && names.isJsonArray()) {
            for (JsonElement name : names.getAsJsonArray()) {
                if (name != null && name.isJsonPrimitive() && !name.getAsString().trim().isEmpty()) {
                    resources.add(name.getAsString().trim());
                }
            }
        }
        Set<String> updated = Collections.unmodifiableSet(resources);
        mainHandler.post(() -> {
            Listener current = listener;
            if (running && current != null) {
                current.onContentUpdated(updated);
            }
        });
    }
}
