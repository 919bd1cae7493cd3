/*
 * Plain holder for a numeric code and optional message and detail text, plus three state
 * constants.
 */
package AlmeVio;

class ParseResult {
	public static final int STATE_NEW = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;

	public int code = 0;
	public String message = null;
	public String detail = null;
}
