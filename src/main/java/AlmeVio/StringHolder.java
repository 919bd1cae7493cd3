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
}
