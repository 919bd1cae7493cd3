package AlmeVio;

/**
 * What part of its rows a paged result returns: all (ALL), none, only schema and columns (NONE),
 * or the first row (FIRST_ONLY).
 */
public class ResultMode {
    public static final int ALL = 0;
    public static final int NONE = 1;
    public static final int FIRST_ONLY = 2;

    public static boolean isNone(int mode) {
        return mode == NONE;
    }

    public static boolean isFirstOnly(int mode) {
        return mode == FIRST_ONLY;
    }
}
