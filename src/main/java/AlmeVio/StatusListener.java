package AlmeVio;

public interface StatusListener
{

	/**
	 * Report Information Message
	 */
	public void reportMessage(int statusType, String message);

	/**
	 * Report Progress
	 */
	public void reportProgress(long subCategory, int percentage);
}
