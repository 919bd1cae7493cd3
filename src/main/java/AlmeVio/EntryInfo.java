package AlmeVio;

/**
 * An entry to be written: its name in the archive, the file it is read from (path), and the
 * encryption asked for (password, salt, strong = AES of strength 1 to 3, checksum = AES keeps the
 * CRC).
 */
class EntryInfo extends EntryParameters {
    String name = "";
    String path = "";
    int flags;
    boolean directory;
    long modified;
    int attributes;
    byte[] password = new byte[0];
    byte[] salt = new byte[0];
    boolean strong;
    int strength = 3;
    boolean checksum;
    byte[] extra = new byte[0];

    String getName() { return name; }

    String getPath() { return path; }

    int getFlags() { return flags; }

    boolean isDirectory() { return directory; }

    long getModified() { return modified; }

    int getAttributes() { return attributes; }

    byte[] getPassword() { return password; }

    byte[] getSalt() { return salt; }

    boolean isStrong() { return strong; }

    int getStrength() { return strength; }

    boolean getChecksum() { return checksum; }

    byte[] getExtra() { return extra; }
}
