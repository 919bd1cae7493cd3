package AlmeVio;

import java.util.Hashtable;

/**
 * Fills the context's current row with the values of one record. A value's column is its path
 * below the record path (flattened) or its element name; getElementMap gives column to path.
 */
public class XmlRecordWriter
{
	private final RequestContext context;
	private final String recordPath;
	private final Hashtable<String, String> elementMap = new Hashtable<String, String>();
	private boolean flatten;
	private int values;

	public XmlRecordWriter(RequestContext context, String recordPath)
	{
		this.context = context;
		this.recordPath = recordPath;
	}

	public void setFlatten(boolean flatten)
	{
		this.flatten = flatten;
	}

	public boolean hasRecordPath()
	{
		return !PlatformUtils.isNullOrEmpty(recordPath);
	}

	public String getRecordPath()
	{
		return recordPath;
	}

	public void beginRecord(Object path)
	{
		values = 0;
	}

	public void put(String path, String value)
	{
		String column = path.startsWith(recordPath) ? path.substring(recordPath.length()).replaceFirst("^/", "") : path;
		put(path, flatten ? column : column.substring(column.lastIndexOf('/') + 1), value);
	}

	/**
	 * Sets the value under the given column name.
	 */
	public void put(String path, String column, String value)
	{
		context.getCurrentRow().set(column, value);
		elementMap.put(column, path);
		values++;
	}

	public boolean hasValues()
	{
		return values > 0;
	}

	public void clear()
	{
		values = 0;
	}

	public Hashtable<String, String> getElementMap()
	{
		return elementMap;
	}
}
