package app.tordazo.plugin;

import java.io.IOException;

/**
 * Creates this server's notification secret once, on the first startup with the feature on.
 */
final class NotifySecretBootstrap {

    private NotifySecretBootstrap() {}

    /**
     * Throws if the new secret can't be saved.
     */
    static void ensure(CredentialStore credentials, NotifyConfig config) throws IOException {
        // An existing secret is never replaced, so subscriptions survive restarts. With the
        // feature off, nothing is created.
        if (!config.enabled || credentials.loadNotifySecret() != null) {
            return;
        }
        credentials.saveNotifySecret(NotifyKeys.randomBytes(32));
    }
}
