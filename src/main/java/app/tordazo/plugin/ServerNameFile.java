/*
 * Reads and writes a small YAML file that holds only a name key. load returns null on any problem
 * and passes the value through ServerNameRule, so only a valid, normalised name comes out. save
 * rewrites the whole file with that one key through PushKeyStore.writeAtomic.
 */
package app.tordazo.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the listing name set with {@code /tordazo name} in its own file,
 * apart from the credentials.
 */
class ServerNameFile {

    private final File file;
    private final Logger logger;

    ServerNameFile(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * The name stored by {@code /tordazo name}, or {@code null} when there is
     * none, or when the file cannot be read.
     */
    String load() {
        // A missing file, or a directory at that path, simply means no name and logs no warning.
        if (!file.isFile()) return null;
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Object name = yaml.get("name");
            // A number or list under name, or no key at all, reads as no name; a string that fails
            // the rule also gives null, because check leaves name null when it refuses.
            if (!(name instanceof String)) return null;
            // Validated on the way out too: a name written by hand is no more
            // trustworthy than one typed into the command.
            return ServerNameRule.check((String) name).name;
        } catch (Exception e) {
            // Log the exception class, not its message.
            logger.warning("[TordaZo] could not read "
                    + file.getName() + " (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    /**
     * Stores {@code name} atomically through {@link PushKeyStore}, so a crash
     * mid-write does not leave a half-written file.
     */
    void save(String name) throws IOException {
        // Resolved absolute first, so a bare filename still has a parent.
        File parent = file.getAbsoluteFile().getParentFile();
        // The isDirectory check comes first so an existing folder is not an error; only a failed
        // mkdirs on a missing folder throws.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // Built from a fresh YAML document, so any other keys the file held are dropped on save.
        yaml.set("name", name);
        PushKeyStore.writeAtomic(file.getAbsoluteFile(),
                yaml.saveToString().getBytes(StandardCharsets.UTF_8), logger);
    }
}
