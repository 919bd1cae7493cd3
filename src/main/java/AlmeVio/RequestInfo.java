/*
 * Mutable description of a request: object name, action, line ending, column delimiter and a
 * Hashtable of named field values. putField adds one entry and recreates the table if it was set
 * to null. Because it is a Hashtable, a null key or value passed to putField throws
 * NullPointerException.
 */
package AlmeVio;

import java.util.Hashtable;

public class RequestInfo
{
	public RequestInfo(String objectName)
	{
		this.objectName = objectName;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getLineEnding()
	{
		return lineEnding;
	}

	public void setLineEnding(String lineEnding)
	{
		this.lineEnding = lineEnding;
	}

	public String getColumnDelimiter()
	{
		return columnDelimiter;
	}

	public void setColumnDelimiter(String columnDelimiter)
	{
		this.columnDelimiter = columnDelimiter;
	}

	/**
	 * Returns the live table, not a copy, so changes made by the caller show up here.
	 */
	public Hashtable getFields()
	{
		return fields;
	}

	public void setFields(Hashtable fields)
	{
		this.fields = fields;
	}

	public void putField(String key, String value)
	{
		if (fields == null)
			fields = new Hashtable();
		fields.put(key, value);
	}

	private String objectName;
	private String action;
	private String lineEnding;
	private String columnDelimiter;
	private Hashtable fields = new Hashtable();
}
