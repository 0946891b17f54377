package app.tordazo.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * plugins/TordaZo/credentials.yml: the affiliation id and key from verification, and the
 * notification secret. Saving one part keeps the other. An unreadable or unwritable file throws.
 */
class CredentialStore {

    /** What verification gave this server. */
    static final class Credentials {
        final int affiliationId;
        final String key;

        Credentials(int affiliationId, String key) {
            this.affiliationId = affiliationId;
            this.key = key;
        }
    }

    private final File file;
    private final Logger logger;

    CredentialStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** The stored credentials, or null while the server is not verified. */
    synchronized Credentials load() throws IOException {
        YamlConfiguration yaml = read();
        Object id = yaml.get("affiliationId");
        String key = yaml.getString("key");
        return id instanceof Number && key != null ? new Credentials(((Number) id).intValue(), key) : null;
    }

    synchronized void save(int affiliationId, String key) throws IOException {
        YamlConfiguration yaml = read();
        yaml.set("affiliationId", affiliationId);
        yaml.set("key", key);
        write(yaml);
    }

    /** The notification secret, or null when none was made. */
    synchronized byte[] loadNotifySecret() throws IOException {
        String secret = read().getString("notifySecret");
        try {
            return secret == null ? null : Base64.getDecoder().decode(secret);
        } catch (IllegalArgumentException e) {
            throw new IOException("notifySecret is not base64");
        }
    }

    synchronized void saveNotifySecret(byte[] secret) throws IOException {
        YamlConfiguration yaml = read();
        yaml.set("notifySecret", Base64.getEncoder().encodeToString(secret));
        write(yaml);
    }

    private YamlConfiguration read() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        if (file.exists()) {
            try {
                yaml.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException("cannot read " + file.getName() + ": " + e.getMessage(), e);
            }
        }
        return yaml;
    }

    private void write(YamlConfiguration yaml) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        PushKeyStore.writeAtomic(file.getAbsoluteFile(), yaml.saveToString().getBytes(StandardCharsets.UTF_8), logger);
    }
}
