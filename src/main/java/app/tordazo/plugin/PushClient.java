package app.tordazo.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

/**
 * The staff push fan-out: seals the plaintext for each device with its own push key and hands the
 * sealed pushes to the backend, which delivers them.
 */
class PushClient {

    /** One enrolled device to push to. */
    static final class PushTarget {
        final String deviceId;
        final String platform;
        final String pushToken;
        final String apnsEnv;
        /** The device's 32-byte key, base64. */
        final String pushKey;

        PushTarget(String deviceId, String platform, String pushToken, String apnsEnv, String pushKey) {
            this.deviceId = deviceId;
            this.platform = platform;
            this.pushToken = pushToken;
            this.apnsEnv = apnsEnv;
            this.pushKey = pushKey;
        }
    }

    private final BackendClient backend;
    private final CredentialStore credentials;

    PushClient(BackendClient backend, CredentialStore credentials) {
        this.backend = backend;
        this.credentials = credentials;
    }

    /** Sends nothing when there are no targets or the server is not verified. */
    void send(List<PushTarget> targets, JsonObject plaintext, boolean report) throws IOException {
        if (targets.isEmpty()) {
            return;
        }
        CredentialStore.Credentials creds = credentials.load();
        if (creds == null) {
            return;
        }
        JsonArray pushes = new JsonArray();
        for (PushTarget t : targets) {
            JsonObject push = new JsonObject();
            push.addProperty("deviceId", t.deviceId);
            push.addProperty("platform", t.platform);
            push.addProperty("pushToken", t.pushToken);
            push.addProperty("apnsEnv", t.apnsEnv);
            push.add("envelope", PushCrypto.encrypt(Base64.getDecoder().decode(t.pushKey),
                    NotifyKeys.aad(creds.affiliationId, "staff", t.deviceId), plaintext));
            pushes.add(push);
        }
        backend.staffPush(creds.affiliationId, creds.key, report, pushes);
    }
}
