/*
 * Connects this installation to the backend's device-command WebSocket and turns each incoming
 * "device_command" event into a listener callback. buildUrlBlocking and onText override hooks of
 * BackendSocket. The URL is built from the subscription manager's backend base URL, installation
 * ID and device token.
 */
package com.ralnotia.app;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class DeviceCommandSocket extends BackendSocket<DeviceCommandSocket.Listener> {
    interface Listener {
        void onDeviceCommand();
    }

    private static final String TAG = "RalnoTia.DeviceCmdWS";

    private final SubscriptionManager subscriptionManager;

    DeviceCommandSocket(SubscriptionManager subscriptionManager) {
        super(TAG, "device command");
        this.subscriptionManager = subscriptionManager;
    }

    @Override
    String buildUrlBlocking() {
        String backendBaseUrl = subscriptionManager.resolveBackendBaseUrlInternal();
        String installationId = subscriptionManager.getInstallationId();
        String deviceToken = subscriptionManager.getSnapshot().deviceToken;
        // Returns null when any of the three values is null or empty, so no URL is built with a
        // missing base or an empty query parameter.
        if (TextUtils.isEmpty(backendBaseUrl) || TextUtils.isEmpty(installationId) || TextUtils.isEmpty(deviceToken)) {
            return null;
        }
        // Both query values go through Uri.encode, so reserved characters in the ID or token
        // cannot break the query string.
        return wsBase(backendBaseUrl)
                + "/ws/device?installationId=" + Uri.encode(installationId)
                + "&deviceToken=" + Uri.encode(deviceToken);
    }

    @Override
    void onText(Listener current, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        // A payload without an "event" field maps to the empty string and is ignored. No other
        // payload fields are passed on, so the listener only learns that a command arrived.
        String event = payload.has("event") ? payload.get("event").getAsString() : "";
        if ("device_command".equals(event)) {
            if (current != null) {
                current.onDeviceCommand();
            }
        }
    }
}
