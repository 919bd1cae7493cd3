package AlmeVio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Vector;

/**
 * Settings of an archive edit: the entries to write (entryInfos, of EntryInfo), compression
 * level, dry run, whether the new file is copied over the old one, and cancellation.
 */
class ZipParameters {
    Vector entryInfos = new Vector();
    boolean dryRun;
    long zip64Threshold;
    int level = 6;
    boolean copy;
    boolean cancelled;
    int progress;

    int getLevel() {
        return level;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    boolean shouldCopy() {
        return copy;
    }

    /**
     * Writes a new entry read from the file at path (a directory entry holds no data) and returns
     * it. Entries are not encrypted on writing, so a password is refused.
     */
    ZipEntry createEntry(String path, String name, int flags, boolean directory, long modified, int attributes,
            EntryWriter writer, byte[] password, byte[] salt, boolean strong, int strength, boolean checksum,
            byte[] extra) throws IOException {
        if (password != null && password.length > 0) {
            throw new CodedException(199, "Encrypted entries can not be written.");
        }
        ZipEntry entry = new ZipEntry(directory && !name.endsWith("/") ? name + "/" : name);
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneId.systemDefault());
        entry.setDosTime((t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
                | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() >> 1);
        entry.setGeneralFlags(flags);
        entry.setExternalAttributes(directory ? attributes | 0x10 : attributes);
        entry.setExtraField(extra);
        writer.writeEntry(entry, directory ? new byte[0] : Files.readAllBytes(Paths.get(path)));
        return entry;
    }
}
