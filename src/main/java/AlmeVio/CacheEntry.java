package AlmeVio;

/**
 * A value kept in a ResultCache under the hex digest of its query, valid for a time to live.
 */
public class CacheEntry {
    private final String key;
    private final Object value;
    private final long created = System.currentTimeMillis();
    private final long expires;

    /**
     * ttlMillis 0 or less: the entry never expires.
     */
    public CacheEntry(byte[] hash, Object value, long ttlMillis) {
        this.key = hashKey(hash);
        this.value = value;
        this.expires = ttlMillis > 0 ? created + ttlMillis : Long.MAX_VALUE;
    }

    public static String hashKey(byte[] hash) {
        StringBuilder text = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return text.toString();
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expires;
    }

    /**
     * True when the other entry is null or was made after this one.
     */
    public boolean isOlderThan(CacheEntry other) {
        return other == null || created < other.created;
    }
}
