package com.ralnotia.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Holds one WebSocket to the backend while running and hands its text messages to the subclass.
 * After a close, a failure or a URL that cannot be built yet, it tries again after
 * RECONNECT_DELAY_MS (1.5 s).
 */
abstract class BackendSocket<L> {
    private static final long RECONNECT_DELAY_MS = 1500L;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String tag;
    private final String label;
    volatile L listener;
    private volatile WebSocket socket;
    volatile boolean running;
    private volatile boolean connecting;

    BackendSocket(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    /** The socket's URL, or null while what it needs is missing. Runs off the main looper. */
    @Nullable
    abstract String buildUrlBlocking() throws Exception;

    /** One text message, on the socket's thread. */
    abstract void onText(L listener, String text);

    /**
     * An https base with trailing slashes becomes a wss base with none, so a path added to it
     * never gets a double slash. Any other scheme passes through unchanged.
     */
    static String wsBase(String backendBaseUrl) {
        String wsBase = backendBaseUrl
                .replaceFirst("^https://", "wss://")
                .replaceFirst("^http://", "ws://");
        while (wsBase.endsWith("/")) {
            wsBase = wsBase.substring(0, wsBase.length() - 1);
        }
        return wsBase;
    }

    void start(L listener) {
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
            // The URL lookups and the client call run on this thread, not on the main looper.
            Thread connectThread = new Thread(this::openSocketBlocking, "ralnotia-" + label.replace(' ', '-') + "-ws");
            connectThread.setDaemon(true);
            connectThread.start();
        }, safeDelay);
    }

    private void openSocketBlocking() {
        try {
            String url = buildUrlBlocking();
            // Without a URL there is nothing to connect with. Retry every RECONNECT_DELAY_MS
            // until it can be built.
            if (url == null) {
                connecting = false;
                scheduleReconnect();
                return;
            }
            Request request = new Request.Builder().url(url).build();
            HttpClientFactory.getApiClient().newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // A socket that opens after stop(), or after another attempt has opened one,
                    // is closed instead of kept.
                    if (!running || socket != null) {
                        webSocket.close(1000, "closing");
                        return;
                    }
                    // The field is set only once the socket opens. Until then connecting stays
                    // true, so queued attempts return early.
                    socket = webSocket;
                    connecting = false;
                    Log.i(tag, label + " ws connected");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        onText(listener, text);
                    } catch (Exception error) {
                        Log.d(tag, label + " ws parse failed", error);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.i(tag, label + " ws closed code=" + code + " reason=" + reason);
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
                    Log.w(tag, label + " ws failed", t);
                    if (socket == webSocket) {
                        socket = null;
                    }
                    connecting = false;
                    scheduleReconnect();
                }
            });
        } catch (Exception error) {
            Log.w(tag, label + " ws bootstrap failed", error);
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
        // This removes every pending post on this handler, including queued connect attempts
        // and undelivered messages.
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
