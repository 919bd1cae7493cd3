/*
 * Holds one string value, fixed at construction and returned unchanged.
 */
package AlmeVio;

/**
 * Token implementation
 *
 */
public class Token
{
	private final String value;

	public Token(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return this.value;
	}
}
