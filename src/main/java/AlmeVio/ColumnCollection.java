package AlmeVio;

import java.util.Arrays;
import java.util.Vector;

/**
 * A list of metadata objects (tables, ...) read by position or by key, ignoring case. Subclasses
 * say how an element is keyed, compared and described, and how a bad index or key is reported.
 */
public abstract class ColumnCollection<T> {
    protected final Vector<T> elements;

    protected ColumnCollection(T[] items) {
        elements = new Vector<T>(Arrays.asList(items));
    }

    public int size() {
        return elements.size();
    }

    /**
     * The element at a position (from 0); checkIndex reports a position out of range.
     */
    public T getAt(int index) throws ApiException {
        if (index < 0 || index >= elements.size()) {
            checkIndex(index);
        }
        return elements.get(index);
    }

    /**
     * The first element whose key equals the given one ignoring case; throwKeyNotFound reports none.
     */
    public T getByKey(String key) throws ApiException {
        for (T element : elements) {
            if (key != null && key.equalsIgnoreCase(keyOf(element))) {
                return element;
            }
        }
        throwKeyNotFound(key);
        return null;
    }

    /**
     * Compares two texts ignoring case; null sorts first.
     */
    protected int compareStrings(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    /**
     * Whether a property of the element matches a pattern with the SQL wildcards % and _, ignoring
     * case; a null pattern matches all. The base ignores the operator, which subclasses use for
     * their own tests.
     */
    protected boolean matches(T element, int operator, String value, String property) {
        String actual = valueOf(element, property);
        return like(actual, value);
    }

    /**
     * Whether a text matches a JDBC search pattern (% any text, _ one character, \\ escapes),
     * ignoring case. A null pattern matches everything, including a null text.
     */
    static boolean like(String text, String pattern) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text != null && java.util.regex.Pattern.compile(regex.toString(),
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }

    public abstract int compare(T a, T b);

    protected abstract String keyOf(T element);

    protected abstract String valueOf(T element, String property);

    public abstract String getExtraInfo(int index, String name) throws ApiException;

    public abstract String getExtraInfo(String key, String name) throws ApiException;

    public abstract String[] getExtraInfoArray(int index, String name) throws ApiException;

    public abstract String[] getExtraInfoArray(String key) throws ApiException;

    protected abstract void checkIndex(int index) throws ApiException;

    protected abstract void throwKeyNotFound(String key) throws ApiException;
}
