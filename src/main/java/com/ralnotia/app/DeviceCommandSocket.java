package com.ralnotia.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Holds one WebSocket to the backend while running. Every "device_command" event calls the
 * listener, without any payload. After a close, a failure or missing credentials, it tries again
 * after RECONNECT_DELAY_MS (1.5 s).
 */
final class DeviceCommandSocket {
    interface Listener {
        void onDeviceCommand();
    }

    private static final String TAG = "RalnoTia.DeviceCmdWS";
    private static final long RECONNECT_DELAY_MS = 1500L;

    private final SubscriptionManager subscriptionManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile WebSocket socket;
    private volatile boolean running;
    private volatile boolean connecting;

    DeviceCommandSocket(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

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
            // This check runs on the main looper. An attempt is skipped while one is in flight
            // (connecting) or while a socket is open.
            if (!running || connecting || socket != null) {
                return;
            }
            connecting = true;
            // The subscriptionManager lookups and the client call run on this thread, not on the
            // main looper.
            Thread connectThread = new Thread(this::openSocketBlocking, "ralnotia-device-cmd-ws");
            connectThread.setDaemon(true);
            connectThread.start();
        }, safeDelay);
    }

    private void openSocketBlocking() {
        try {
            String backendBaseUrl = subscriptionManager.resolveBackendBaseUrlInternal();
            String installationId = subscriptionManager.getInstallationId();
            String deviceToken = subscriptionManager.getSnapshot().deviceToken;
            // Without all three values there is nothing to connect with. Retry every
            // RECONNECT_DELAY_MS until they are present.
            if (TextUtils.isEmpty(backendBaseUrl) || TextUtils.isEmpty(installationId) || TextUtils.isEmpty(deviceToken)) {
                connecting = false;
                scheduleReconnect();
                return;
            }
            // An https base with trailing slashes becomes a wss base with none, so the path below
            // never gets a double slash. Any other scheme passes through unchanged.
            String wsBase = backendBaseUrl
                    .replaceFirst("^https://", "wss://")
                    .replaceFirst("^http://", "ws://");
            while (wsBase.endsWith("/")) {
                wsBase = wsBase.substring(0, wsBase.length() - 1);
            }
            String wsUrl = wsBase
                    + "/ws/device?installationId=" + Uri.encode(installationId)
                    + "&deviceToken=" + Uri.encode(deviceToken);
            Request request = new Request.Builder().url(wsUrl).build();
            HttpClientFactory.getApiClient().newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // The field is set only once the socket opens. Until then connecting stays
                    // true, so queued attempts return early.
                    socket = webSocket;
                    connecting = false;
                    Log.i(TAG, "device command ws connected");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
                        String event = payload.has("event") ? payload.get("event").getAsString() : "";
                        if ("device_command".equals(event)) {
                            Listener current = listener;
                            if (current != null) {
                                current.onDeviceCommand();
                            }
                        }
                    } catch (Exception error) {
                        Log.d(TAG, "device command ws parse failed", error);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.i(TAG, "device command ws closed code=" + code + " reason=" + reason);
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
                    Log.w(TAG, "device command ws failed", t);
                    if (socket == webSocket) {
                        socket = null;
                    }
                    connecting = false;
                    scheduleReconnect();
                }
            });
        } catch (Exception error) {
            Log.w(TAG, "device command ws bootstrap failed", error);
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
        // This removes every pending post on this handler, including queued connect attempts.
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
