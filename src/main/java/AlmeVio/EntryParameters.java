package AlmeVio;

/**
 * How an entry is stored: method, sizes, CRC, DOS time, attributes and, for AES, its extra field.
 */
class EntryParameters {
    int method;
    long size;
    long compressedSize;
    int dosTime;
    long crc;
    int externalAttributes;
    boolean aes;
    byte[] aesExtra = new byte[0];

    int getMethod() { return method; }

    long getSize() { return size; }

    long getUncompressedSize() { return size; }

    long getCompressedSize() { return compressedSize; }

    int getDosTime() { return dosTime; }

    long getCrc() { return crc; }

    void setCrc(long crc) { this.crc = crc; }

    int getExternalAttributes() { return externalAttributes; }

    boolean isAes() { return aes; }

    byte[] getAesExtra() { return aesExtra; }
}
