/*
 * Base for a YAML data file that subclasses fill through write and mark changed through dirty.
 * read loads the file, or starts empty and moves an unreadable file aside. flush takes a snapshot
 * under the object's own lock and writes it outside that lock. writeLock keeps flushes in
 * sequence, and a failed write leaves dirty set so the next flush tries again.
 */
package app.tordazo.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

abstract class NotifyDataFile {

    private final File file;
    private final Logger logger;
    /**
     * Held for a whole flush so two writes of the file never overlap. The object's own lock is
     * held only while taking the snapshot.
     */
    private final Object writeLock = new Object();

    /**
     * Read and cleared by flush while synchronized on this object, so changes to it should be made
     * under the same lock.
     */
    boolean dirty;

    NotifyDataFile(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Called with this object's lock held; it should copy the current state into the given YAML.
     */
    abstract void write(YamlConfiguration yaml);

    /**
     * A missing file gives an empty configuration and is not created here.
     */
    final YamlConfiguration read() {
        YamlConfiguration yaml = new YamlConfiguration();
        if (!file.exists()) {
            return yaml;
        }
        try {
            yaml.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return yaml;
        } catch (Exception e) {
            // Move the unreadable file aside so it is not overwritten by the next flush.
            logger.warning("[TordaZo] could not read " + file.getName() + " ("
                    + e.getClass().getSimpleName() + "), starting empty");
            File aside = new File(file.getAbsoluteFile().getParentFile(),
                    file.getName() + ".corrupt-" + System.currentTimeMillis());
            if (!file.renameTo(aside)) {
                logger.warning("[TordaZo] could not keep a copy of the unreadable "
                        + file.getName());
            }
            return new YamlConfiguration();
        }
    }

    public void flush() {
        synchronized (writeLock) {
            YamlConfiguration yaml = new YamlConfiguration();
            synchronized (this) {
                if (!dirty) {
                    return;
                }
                write(yaml);
                // Cleared before the disk write, so a change made during the write sets it again
                // and is saved by a later flush.
                dirty = false;
            }
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                PushKeyStore.writeAtomic(file.getAbsoluteFile(),
                        yaml.saveToString().getBytes(StandardCharsets.UTF_8), logger);
            } catch (IOException e) {
                // Keep the data marked as unsaved so a later flush tries again.
                synchronized (this) {
                    dirty = true;
                }
                logger.warning("[TordaZo] could not write " + file.getName() + " ("
                        + e.getClass().getSimpleName() + ")");
            }
        }
    }
}
