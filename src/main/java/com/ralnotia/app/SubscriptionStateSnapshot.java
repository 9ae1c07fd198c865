/*
 * Immutable view of stored access, post, device and backend state, read from SharedPreferences or
 * built empty. The constructor normalizes every input: null access and device status become
 * "inactive", a null reason becomes "local", other null strings become "", and negative timestamps
 * clamp to 0. Readers therefore never see null strings or negative times. fromPreferences uses the
 * same defaults as empty(), so a preference file with none of these keys gives the same field
 * values as empty().
 */
package com.ralnotia.app;

import android.content.SharedPreferences;

public final class SubscriptionStateSnapshot {

    public final String accessStatus;
    public final String accessReason;
    public final String postText;
    public final long postUpdatedAt;
    public final String deviceStatus;
    public final long trialExpiresAt;
    /**
     * Read from the launch.allowed key and false when that key is absent.
     */
    public final boolean allowed;
    public final String blockReason;
    public final String postUrl;
    public final String postButtonLabel;
    public final String postDeliveryId;
    public final String postScope;
    public final String detectedCountryCode;
    public final String deviceToken;
    public final boolean installationNotified;
    public final long paymentRequestedAt;
    public final long lastHeartbeatAt;
    public final long lastRegisterAt;

    /**
     * All 18 parameters are positional and many share a type, so swapping two strings or two longs
     * still compiles; keep call sites in this exact order.
     */
    public SubscriptionStateSnapshot(String accessStatus,
                                     String accessReason,
                                     String postText,
                                     long postUpdatedAt,
                                     String deviceStatus,
                                     long trialExpiresAt,
                                     boolean allowed,
                                     String blockReason,
                                     String postUrl,
                                     String postButtonLabel,
                                     String postDeliveryId,
                                     String postScope,
                                     String detectedCountryCode,
                                     String deviceToken,
                                     boolean installationNotified,
                                     long paymentRequestedAt,
                                     long lastHeartbeatAt,
                                     long lastRegisterAt) {
        this.accessStatus = accessStatus == null ? "inactive" : accessStatus;
        this.accessReason = accessReason == null ? "local" : accessReason;
        this.postText = postText == null ? "" : postText;
        // Clamps negatives, e.g. -5 becomes 0; both factories also use 0 when no time is stored.
        this.postUpdatedAt = Math.max(postUpdatedAt, 0L);
        this.deviceStatus = deviceStatus == null ? "inactive" : deviceStatus;
        this.trialExpiresAt = Math.max(trialExpiresAt, 0L);
        // Booleans pass through unchanged because they cannot be null.
        this.allowed = allowed;
        this.blockReason = blockReason == null ? "" : blockReason;
        this.postUrl = postUrl == null ? "" : postUrl;
        this.postButtonLabel = postButtonLabel == null ? "" : postButtonLabel;
        this.postDeliveryId = postDeliveryId == null ? "" : postDeliveryId;
        this.postScope = postScope == null ? "" : postScope;
        this.detectedCountryCode = detectedCountryCode == null ? "" : detectedCountryCode;
        this.deviceToken = deviceToken == null ? "" : deviceToken;
        this.installationNotified = installationNotified;
        this.paymentRequestedAt = Math.max(paymentRequestedAt, 0L);
        this.lastHeartbeatAt = Math.max(lastHeartbeatAt, 0L);
        this.lastRegisterAt = Math.max(lastRegisterAt, 0L);
    }

    /**
     * Each field reads one "ralnotia." key with its default. Renaming a key here makes values
     * stored under the old name unreadable. A key stored with a different type makes the
     * SharedPreferences getter throw ClassCastException. A null preferences object is not checked.
     */
    public static SubscriptionStateSnapshot fromPreferences(SharedPreferences preferences) {
        return new SubscriptionStateSnapshot(
                preferences.getString("ralnotia.access.status", "inactive"),
                preferences.getString("ralnotia.access.reason", "local"),
                preferences.getString("ralnotia.post.text", ""),
                preferences.getLong("ralnotia.post.updatedAt", 0L),
                preferences.getString("ralnotia.device.status", "inactive"),
                preferences.getLong("ralnotia.trial.expiresAt", 0L),
                preferences.getBoolean("ralnotia.launch.allowed", false),
                preferences.getString("ralnotia.launch.blockReason", ""),
                preferences.getString("ralnotia.post.url", ""),
                preferences.getString("ralnotia.post.buttonLabel", ""),
                preferences.getString("ralnotia.post.deliveryId", ""),
                preferences.getString("ralnotia.post.scope", ""),
                preferences.getString("ralnotia.locale.detectedCountryCode", ""),
                preferences.getString("ralnotia.backend.deviceToken", ""),
                preferences.getBoolean("ralnotia.installation.notified", false),
                preferences.getLong("ralnotia.payment.requestedAt", 0L),
                preferences.getLong("ralnotia.backend.lastHeartbeatAt", 0L),
                preferences.getLong("ralnotia.backend.lastRegisterAt", 0L));
    }

    /**
     * Mirrors the defaults in fromPreferences and the constructor; if one default changes, the
     * others should change with it.
     */
    public static SubscriptionStateSnapshot empty() {
        return new SubscriptionStateSnapshot(
                "inactive",
                "local",
                "",
                0L,
                "inactive",
                0L,
                false,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                false,
                0L,
                0L,
                0L);
    }
}
