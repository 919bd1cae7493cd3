package AlmeVio;

/**
 * One entry of a zip archive's central directory. For an AES entry (method 99) the real method,
 * the key strength and the AE-1/AE-2 version sit in its 0x9901 extra field.
 */
class ZipEntry implements Cloneable {
    private final String name;
    private int method;
    private boolean aes;
    private byte[] aesExtra = new byte[0];
    private long crc;
    private long size;
    private long compressedSize;
    private int dosTime;
    private boolean encrypted;
    private int flags = -1;
    private int version = 20;
    private int externalAttributes;
    private int index;
    private long localHeaderOffset;
    private byte[] extra = new byte[0];
    private byte[] timestampExtra;
    private String comment = "";
    private boolean zip64;
    private long dataLength;

    ZipEntry(String name) {
        this.name = name;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    String getName() { return name; }

    int getMethod() { return aes ? 99 : method; }

    void setMethod(int method) { this.method = method; }

    /** The compression method, for an AES entry the one in its extra field. */
    int getActualMethod() {
        return aes && aesExtra.length >= 7 ? (aesExtra[5] & 0xFF) | (aesExtra[6] & 0xFF) << 8 : method;
    }

    boolean isAes() { return aes; }

    void setAes(boolean aes) { this.aes = aes; }

    void setAesExtra(byte[] aesExtra) { this.aesExtra = aesExtra; }

    /** 1, 2 or 3 for 128, 192 or 256-bit keys. */
    int getAesStrength() { return aesExtra.length >= 5 ? aesExtra[4] : 0; }

    /** AE-2 entries store no CRC; their data is checked by the authentication code instead. */
    boolean isSkipCrc() { return aes && aesExtra.length >= 2 && aesExtra[0] == 2 && aesExtra[1] == 0; }

    long getCrc() { return crc; }

    void setCrc(long crc) { this.crc = crc; }

    long getSize() { return size; }

    void setSize(long size) { this.size = size; }

    long getCompressedSize() { return compressedSize; }

    void setCompressedSize(long compressedSize) { this.compressedSize = compressedSize; }

    int getDosTime() { return dosTime; }

    void setDosTime(int dosTime) { this.dosTime = dosTime; }

    boolean isEncrypted() { return encrypted; }

    void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }

    /** The general purpose flags read from the archive, or -1 for an entry made here. */
    int getFlagOverride() { return flags; }

    void setGeneralFlags(int flags) { this.flags = flags; }

    /** Flag bit 6: PKWARE strong encryption. */
    boolean isPkware() { return flags != -1 && (flags & 0x40) != 0; }

    /** Flag bit 11: name and comment are UTF-8. */
    boolean isUtf8() { return flags != -1 && (flags & 0x800) != 0; }

    int getVersion() { return version; }

    void setVersion(int version) { this.version = version; }

    int getExternalAttributes() { return externalAttributes; }

    void setExternalAttributes(int externalAttributes) { this.externalAttributes = externalAttributes; }

    void setIndex(int index) { this.index = index; }

    long getLocalHeaderOffset() { return localHeaderOffset; }

    void setLocalHeaderOffset(long localHeaderOffset) { this.localHeaderOffset = localHeaderOffset; }

    byte[] getExtra() { return extra; }

    void setExtraField(byte[] extra) { this.extra = extra == null ? new byte[0] : extra; }

    void setTimestampExtra(byte[] timestampExtra) { this.timestampExtra = timestampExtra; }

    String getComment() { return comment; }

    void setComment(String comment) { this.comment = comment; }

    boolean isZip64() { return zip64; }

    void setZip64(boolean zip64) { this.zip64 = zip64; }

    /** Bytes written after the compressed data (the data descriptor). */
    long getDataLength() { return dataLength; }

    void setDataLength(long dataLength) { this.dataLength = dataLength; }
}
