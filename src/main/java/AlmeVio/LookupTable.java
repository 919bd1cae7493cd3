/*
 * Holds parallel code and name arrays plus a name-to-index table, all stored exactly as passed in.
 */
package AlmeVio;

import java.util.Hashtable;

public class LookupTable
{
	public final int[] codes;
	public final String[] names;
	public final Hashtable<String,Integer> indexByName;

	public LookupTable(final int[] codes, final String[] names, final Hashtable<String,Integer> indexByName)
	{
		this.codes = codes;
		this.names = names;
		this.indexByName = indexByName;
	}
}
