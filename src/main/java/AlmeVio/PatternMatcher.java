package AlmeVio;

/**
 * Matches text against a pattern in which * stands for any run of characters and ? for any one
 * character, ignoring case.
 */
public class PatternMatcher {
    public static boolean matches(String text, Object pattern) {
        return text != null && pattern != null && matches(text.toLowerCase(), 0, pattern.toString().toLowerCase(), 0);
    }

    private static boolean matches(String text, int t, String pattern, int p) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int i = t; i <= text.length(); i++) {
                    if (matches(text, i, pattern, p + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (t >= text.length() || (c != '?' && c != text.charAt(t))) {
                return false;
            }
            t++;
            p++;
        }
        return t == text.length();
    }
}
