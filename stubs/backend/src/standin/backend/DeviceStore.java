// Stands in for the backend's device records: registration tokens, access state, queued device
// commands (admin posts only) and what each device has posted. A device is unpaid unless test code
// calls setPaid; nothing here grants access on its own.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.WebSocket;

public final class DeviceStore {

    private static final String DEVICE_COMMAND_EVENT = "{\"event\":\"device_command\"}";

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final AtomicLong commandSeq = new AtomicLong();

    static final class Device {
        final String installationId;
        String token;
        boolean paid;
        JsonObject post;
        final Map<String, JsonObject> pendingCommands = new LinkedHashMap<>();
        final List<JsonObject> received = new ArrayList<>();
        final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
        final Set<String> refused = ConcurrentHashMap.newKeySet();

        Device(String installationId) {
            this.installationId = installationId;
        }
    }

    /**
     * For tests only: marks a device paid or unpaid. The next bootstrap or heartbeat answers the
     * new state.
     */
    public synchronized void setPaid(String installationId, boolean paid) {
        devices.computeIfAbsent(installationId, Device::new).paid = paid;
    }

    /**
     * For tests only: the device's requests of one kind (e.g. "command-ack") answer 401 whatever
     * token they carry; each is recorded as "refused-" + kind.
     */
    public synchronized void refuse(String installationId, String kind) {
        devices.computeIfAbsent(installationId, Device::new).refused.add(kind);
    }

    /**
     * An empty token registers the installation and issues a new token; a presented token must be
     * the one issued last, else null (the caller answers 401).
     */
    synchronized Device register(String installationId, String presentedToken) {
        Device device = devices.get(installationId);
        if (!presentedToken.isEmpty()) {
            return device != null && presentedToken.equals(device.token) ? device : null;
        }
        if (device == null) {
            device = new Device(installationId);
            devices.put(installationId, device);
        }
        device.token = UUID.randomUUID().toString();
        return device;
    }

    synchronized Device authenticate(String installationId, String token) {
        Device device = devices.get(installationId);
        return device != null && device.token != null && device.token.equals(token) ? device : null;
    }

    synchronized void record(Device device, String kind, JsonObject body) {
        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        entry.addProperty("at", System.currentTimeMillis());
        entry.add("body", body);
        device.received.add(entry);
        System.out.println("[backend] device " + device.installationId + " " + kind + " " + body);
    }

    /** Requests of one kind (e.g. "favorites") a device has posted, oldest first. */
    public synchronized List<JsonObject> received(String installationId, String kind) {
        List<JsonObject> out = new ArrayList<>();
        Device device = devices.get(installationId);
        if (device == null) {
            return out;
        }
        for (JsonObject entry : device.received) {
            if (kind.equals(entry.get("kind").getAsString())) {
                out.add(entry.get("body").getAsJsonObject().deepCopy());
            }
        }
        return out;
    }

    /** Device state as bootstrap and heartbeat answer it, with every unacknowledged command. */
    synchronized JsonObject stateOf(Device device) {
        JsonObject state = new JsonObject();
        state.addProperty("installationId", device.installationId);
        state.addProperty("accessStatus", device.paid ? "active" : "inactive");
        state.addProperty("accessReason", device.paid ? "paid" : "payment_required");
        state.addProperty("deviceStatus", device.paid ? "active" : "inactive");
        state.addProperty("trialExpiresAt", 0L);
        JsonObject launch = new JsonObject();
        launch.addProperty("allowed", device.paid);
        launch.addProperty("blockReason", device.paid ? "" : "payment_required");
        state.add("launch", launch);
        if (device.post != null) {
            state.add("post", device.post.deepCopy());
        }
        state.addProperty("detectedCountryCode", "");
        JsonArray commands = new JsonArray();
        for (JsonObject command : device.pendingCommands.values()) {
            commands.add(command.deepCopy());
        }
        state.add("commands", commands);
        return state;
    }

    synchronized void acknowledge(Device device, String commandId, String status) {
        if (device.pendingCommands.remove(commandId) != null) {
            System.out.println("[backend] device " + device.installationId + " acked " + commandId + " " + status);
        }
    }

    /**
     * Operator call: queues a post_update for the device and keeps the post in its state. Returns
     * the command id, or null for an unknown device.
     */
    public String postUpdate(String installationId, String text, String url, String buttonLabel) {
        JsonObject post = new JsonObject();
        post.addProperty("text", text);
        post.addProperty("updatedAt", System.currentTimeMillis());
        post.addProperty("url", url != null ? url : "");
        post.addProperty("buttonLabel", buttonLabel != null ? buttonLabel : "");
        post.addProperty("deliveryId", "delivery-" + UUID.randomUUID());
        post.addProperty("scope", "device");
        return queue(installationId, "post_update", post);
    }

    /** Operator call: queues a post_clear for the device. Returns the command id, or null. */
    public String postClear(String installationId) {
        return queue(installationId, "post_clear", null);
    }

    private String queue(String installationId, String kind, JsonObject post) {
        Device device;
        JsonObject command = new JsonObject();
        synchronized (this) {
            device = devices.get(installationId);
            if (device == null || device.token == null) {
                return null;
            }
            String commandId = "cmd-" + commandSeq.incrementAndGet();
            command.addProperty("commandId", commandId);
            command.addProperty("kind", kind);
            command.add("payload", post != null ? post.deepCopy() : new JsonObject());
            device.post = post;
            device.pendingCommands.put(commandId, command);
        }
        System.out.println("[backend] device " + installationId + " queued " + command);
        for (WebSocket socket : device.sockets) {
            socket.send(DEVICE_COMMAND_EVENT);
        }
        return command.get("commandId").getAsString();
    }
}
