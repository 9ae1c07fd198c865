package com.ralnotia.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Holds one WebSocket to the backend's content-updates endpoint (ws(s)://{base}/ws/content) while
 * running. Every {"event":"content_updated","resources":[...]} message hands the resource names
 * (see AppContentResource) to the listener on the main thread; an empty set means everything.
 * After a close, a failure or an unresolved backend, it tries again after RECONNECT_DELAY_MS
 * (1.5 s).
 */
final class ContentUpdatesSocket {
    interface Listener {
        void onContentUpdated(Set<String> resources);
    }

    private static final String TAG = "RalnoTia.ContentWS";
    private static final long RECONNECT_DELAY_MS = 1500L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile WebSocket socket;
    private volatile boolean running;
    private volatile boolean connecting;

    void start(Listener listener) {
        // Stop first, so a second start drops the old socket, the old listener and any queued
        // connect posts before the new run begins.
        stop();
        this.listener = listener;
        running = true;
        connectAsync(0L);
    }

    private void connectAsync(long delayMs) {
        long safeDelay = Math.max(0L, delayMs);
        mainHandler.postDelayed(() -> {
            // An attempt is skipped while one is in flight or while a socket is open.
            if (!running || connecting || socket != null) {
                return;
            }
            connecting = true;
            // The bootstrap resolution blocks, so it runs on this thread, not on the main looper.
            Thread connectThread = new Thread(this::openSocketBlocking, "ralnotia-content-ws");
            connectThread.setDaemon(true);
            connectThread.start();
        }, safeDelay);
    }

    private void openSocketBlocking() {
        try {
            String backendBaseUrl = BackendBootstrapResolver.resolveBlocking().backendBaseUrl;
            if (TextUtils.isEmpty(backendBaseUrl)) {
                connecting = false;
                scheduleReconnect();
                return;
            }
            String wsBase = backendBaseUrl
                    .replaceFirst("^https://", "wss://")
                    .replaceFirst("^http://", "ws://");
            while (wsBase.endsWith("/")) {
                wsBase = wsBase.substring(0, wsBase.length() - 1);
            }
            Request request = new Request.Builder().url(wsBase + "/ws/content").build();
            HttpClientFactory.getApiClient().newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    socket = webSocket;
                    connecting = false;
                    Log.i(TAG, "content updates ws connected");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
                        String event = payload.has("event") ? payload.get("event").getAsString() : "";
                        if (!"content_updated".equals(event)) {
                            return;
                        }
                        Set<String> resources = new LinkedHashSet<>();
                        JsonElement names = payload.get("resources");
                        if (names != null && names.isJsonArray()) {
                            JsonArray array = names.getAsJsonArray();
                            for (JsonElement name : array) {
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
                    } catch (Exception error) {
                        Log.d(TAG, "content updates ws parse failed", error);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.i(TAG, "content updates ws closed code=" + code + " reason=" + reason);
                    // Clear the field only if it still holds this socket. After stop(), running is
                    // false, so the reconnect below does nothing.
                    if (socket == webSocket) {
                        socket = null;
                    }
                    connecting = false;
                    scheduleReconnect();
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    Log.w(TAG, "content updates ws failed", t);
                    if (socket == webSocket) {
                        socket = null;
                    }
                    connecting = false;
                    scheduleReconnect();
                }
            });
        } catch (Exception error) {
            Log.w(TAG, "content updates ws bootstrap failed", error);
            connecting = false;
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (!running) {
            return;
        }
        connectAsync(RECONNECT_DELAY_MS);
    }

    void stop() {
        running = false;
        connecting = false;
        listener = null;
        // This removes every pending post on this handler, including queued connect attempts and
        // undelivered updates.
        mainHandler.removeCallbacksAndMessages(null);
        WebSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                // 1000 is the WebSocket normal-closure code.
                current.close(1000, "closing");
            } catch (Exception ignored) {
            }
        }
    }
}
