package AlmeVio;

/**
 * A text value that may be unset (null).
 */
public class StringHolder {
    private String value;

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }

    public void clear() {
        value = null;
    }

    public String getValue() { return get(); }
    public void setValue(String value) { set(value); }

    /**
     * The value as bytes, one a character (ISO-8859-1); none while unset.
     */
    public byte[] getBytes() {
        return value == null ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void setBytes(byte[] bytes) {
        value = bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public int length() {
        return value == null ? 0 : value.length();
    }

    /**
     * Decodes the value in place from base64.
     */
    public void decode() {
        if (value != null) {
            setBytes(java.util.Base64.getMimeDecoder().decode(value));
        }
    }
}
