package AlmeVio;

/**
 * A name pattern with a label; the pattern "*" is treated as a wildcard.
 */
final class WildcardPattern {

	/**
	 * Only an exact "*" counts as a wildcard; "a*" does not.
	 */
	public final String pattern;
	public final String label;

	public WildcardPattern(String _pattern, String _label) {
		this.pattern = _pattern;
		this.label = _label;
	}
	public boolean isWildcard() {
		return "*".equals(pattern);
	}

}
