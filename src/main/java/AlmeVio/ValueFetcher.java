/*
 * Fetches one numbered page of a table's data, as a Statement2, for a connection's settings.
 */
package AlmeVio;

public interface ValueFetcher
{
	public Statement2 fetch(ConnectionConfig p_oConn, int p_nPagenum, String p_strTable) throws Exception;
}
