/*
 * Caches CacheEntry objects in a Hashtable keyed by each entry's key, with every read and write
 * synchronized on one private lock. store keys result rows by a SHA-256 digest of table name and
 * statement text, while get turns a raw digest into that key form and clears any entry found
 * invalid. When MapHelper reports more than 200 entries, put runs evictStale, which clears the
 * oldest entry plus every invalid one.
 */
package AlmeVio;

import java.util.Hashtable;
import java.util.Vector;

public class ResultCache
{
	private Hashtable entries = new Hashtable();
	private Object lock = new Object();
	private int capacity = 200;
	
	public void put(CacheEntry e)
	{
		synchronized (lock)
		{
			MapHelper.put(entries, e.getKey(), e);
			
			if (MapHelper.size(entries) > capacity)
				evictStale();
		}
	}
	
	/** Keeps the rows of a statement on a table under the digest of both. */
	public void store(TableRef table, SelectStatement statement, Object rows) throws ApiException
	{
		// A null table contributes an empty name, so its key is the digest of a newline followed
		// by the statement text.
		put(new CacheEntry(CryptoUtil.digest("SHA-256", (table == null ? "" : table.getName()) + "\n" + statement.getText()), rows, 0));
	}
	
	public CacheEntry get(byte[] hashBytes)
	{
		synchronized (lock)
		{
			String hash = CacheEntry.hashKey(hashBytes);
			
			CacheEntry entry = (CacheEntry)MapHelper.get(entries, hash);
			
			if (entry != null && !entry.isValid())
			{
				MapHelper.put(entries, hash, null);
				entry = null;
			}
			
			return entry;
		}
	}
	
	private void evictStale()
	{
		CacheEntry mostStale = null;
		
		KeyEnumeration e = MapHelper.keys(entries);
		Vector<String> expired = new Vector<String>();
		
		while (e.hasNext())
		{
			String key = (String)e.next();
			
			CacheEntry entry = (CacheEntry)MapHelper.get(entries, key);
			
			if (entry != null)
			{
				if (entry.isValid() == false)
					expired.add(key);
				
				if (entry.isOlderThan(mostStale) == true)
					mostStale = entry;
			}
		}
		
		
		if (mostStale != null)
			MapHelper.put(entries, mostStale.getKey(), null);
		
		
		for (int i = 0; i < expired.size(); i++)
		{
			MapHelper.put(entries, expired.get(i), null);
		}
	}
}
