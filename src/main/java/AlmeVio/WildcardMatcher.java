package AlmeVio;

/**
 * Matches names against patterns where '*' stands for any run of characters and '?' for one,
 * ignoring case.
 */
class WildcardMatcher {
	public static boolean matches(String name, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}
}
