package AlmeVio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a JDBC ResultSet; column lookups fall back to a case-insensitive match and return defaults
 * when the column is not found.
 */
public class ResultSetReader
{
	private ResultSet resultSet = null;

	private List<String> columnNames = null;
	/**
	 * Starts at -1 so the first nextRow call moves it to 0, staying in step with the cursor.
	 */
	private int rowIndex = -1;
	private Statement statement;

	public ResultSetReader(ResultSet resultSet)
			throws Exception
	{
		// Without a statement, close only closes the result set.
		this(null, resultSet);
	}

	public ResultSetReader(Statement statement, ResultSet resultSet)
			throws Exception
	{
		this.resultSet = resultSet;
		this.statement = statement;
		loadColumnNames();
	}

	/**
	 * Builds a list of the result set column names.
	 */
	private void loadColumnNames()
			throws Exception
	{
		this.columnNames = new ArrayList<String>();

		// Column labels are read once here, so later lookups never touch the metadata again.
		ResultSetMetaData metaData = this.resultSet.getMetaData();

		int numColumns = metaData.getColumnCount();

		// JDBC column indexes start at 1.
		for (int index = 1; index <= numColumns; ++index)
		{
			// Gets the SQL title or alias name of the selected column.
			String columnLabel = metaData.getColumnLabel(index);

			this.columnNames.add(columnLabel);
		}
	}

	/**
	 * Move the internal result set cursor to the next row.
	 * @return true if the next row exists, false otherwise.
	 * @throws Exception
	 */
	public boolean nextRow()
			throws Exception
	{
		// Increments even when next() returns false, so after the last row it is one past the row
		// count.
		this.rowIndex++;

		return this.resultSet.next();
	}

	/**
	 * Close the result set and the statement, if one was given.
	 * @throws Exception
	 */
	public void close()
			throws Exception
	{
		// The result set is closed first; if that throws, the statement stays open. Errors from
		// closing the statement are ignored.
		this.resultSet.close();

		if (this.statement != null)
		{
			try
			{
				this.statement.close();
			}
			catch (Exception e)
			{
				// Quietly close the statement.
			}
		}
	}

	/**
	 * Returns the specified column value in string. If it does not exist, a null value is returned.
	 * @param columnNameOrAlias the alias or name of the column.
	 * @return the string value of the specified column.
	 */
	public String getString(String columnNameOrAlias)
			throws Exception
	{
		return getStringOrDefault(columnNameOrAlias, null);
	}

	/**
	 * Returns the specified column value as a string. If the value cannot be retrieved, a
	 * default value is returned.
	 * @param columnNameOrAlias name or SQL title value.
	 * @param defaultValue the default value used if the column does not exist or has no value.
	 * @return the requested string value or the default value.
	 */
	public String getStringOrDefault(String columnNameOrAlias, String defaultValue)
			throws Exception
	{
		// Resolve the column name based on the alias value passed in.
		columnNameOrAlias = resolveColumn(columnNameOrAlias);

		// End the request now if the column does not exist.
		if (PlatformUtils.isEmpty(columnNameOrAlias))
			return defaultValue;

		// Return the string at the specified row and column with the default value specified in
		// case of problems.
		return PlatformUtils.valueOrDefault(this.resultSet.getString(columnNameOrAlias), defaultValue);
	}

	/**
	 * Attempts to obtain a boolean value from a column in the result set.
	 * @param columnNameOrAlias The name or column title.
	 * @return The boolean value or false if the column does not exist.
	 */
	public boolean getBoolean(String columnNameOrAlias)
			throws Exception
	{
		return getBooleanOrDefault(columnNameOrAlias, false);
	}

	/**
	 * Returns a boolean field from the result set.
	 * @param columnNameOrAlias The name or column title.
	 * @param defaultValue A default return value in case the column does not exist.
	 * @return A boolean value or the default value if the column does not exist.
	 */
	public boolean getBooleanOrDefault(String columnNameOrAlias, boolean defaultValue)
			throws Exception
	{
		// Resolve the column name based on the alias value passed in.
		columnNameOrAlias = resolveColumn(columnNameOrAlias);

		// End the request now if the column does not exist.
		if (PlatformUtils.isEmpty(columnNameOrAlias))
			return defaultValue;

		// Return the boolean at the specified row and column.
		return this.resultSet.getBoolean(columnNameOrAlias);
	}

	/**
	 * Returns an integer value from the specified column value.
	 * @param columnNameOrAlias The name or column title.
	 * @return The integer value or -1 if the column does not exist or has no value.
	 */
	public int getInt(String columnNameOrAlias)
			throws Exception
	{
		return getIntOrDefault(columnNameOrAlias, -1);
	}

	/**
	 * Returns an integer value from the specified column value.
	 * @param columnNameOrAlias The name or column title.
	 * @param defaultValue A default value in case the column does not exist or has no value.
	 * @return An integer value or the default value.
	 */
	public int getIntOrDefault(String columnNameOrAlias, int defaultValue)
			throws Exception
	{
		// Resolve the column name based on the alias value passed in.
		columnNameOrAlias = resolveColumn(columnNameOrAlias);

		// End the request now if the column does not exist.
		if (PlatformUtils.isEmpty(columnNameOrAlias))
			return defaultValue;

		// Check for null values.
		Object value = this.resultSet.getObject(columnNameOrAlias);
		// getInt returns 0 for SQL NULL, so getObject is checked first to keep NULL distinct and
		// return the default.
		if (value == null)
			return defaultValue;

		return this.resultSet.getInt(columnNameOrAlias);
	}

	/**
	 * Returns a short value from the specified column value.
	 * @param columnNameOrAlias The name or column title.
	 * @return The short value or -1 if the column does not exist or has no value.
	 */
	public short getShort(String columnNameOrAlias)
			throws Exception
	{
		return getShortOrDefault(columnNameOrAlias, (short) -1);
	}

	/**
	 * Returns a short value from the specified column value.
	 * @param columnNameOrAlias The name or column title.
	 * @param defaultValue A default value in case the column does not exist or has no value.
	 * @return A short value or the default value.
	 */
	public short getShortOrDefault(String columnNameOrAlias, short defaultValue)
			throws Exception
	{
		// Resolve the column name based on the alias value passed in.
		columnNameOrAlias = resolveColumn(columnNameOrAlias);

		// End the request now if the column does not exist.
		if (PlatformUtils.isEmpty(columnNameOrAlias))
			return defaultValue;

		// Check for null values.
		Object value = this.resultSet.getObject(columnNameOrAlias);
		// Same NULL check as getIntOrDefault, since getShort also returns 0 for NULL.
		if (value == null)
			return defaultValue;

		return this.resultSet.getShort(columnNameOrAlias);
	}

	/**
	 * Returns an integer value from the specified column value.
	 * @param columnNameOrAlias The name or column title.
	 * @return The integer value or null if the column does not exist.
	 */
	public Object getIntObject(String columnNameOrAlias)
			throws Exception
	{
		// Resolve the column name based on the alias value passed in.
		columnNameOrAlias = resolveColumn(columnNameOrAlias);

		// End the request now if the column does not exist.
		if (PlatformUtils.isEmpty(columnNameOrAlias))
			return null;

		// No NULL check here, so a NULL column gives 0, not null; only a missing column gives
		// null.
		return this.resultSet.getInt(columnNameOrAlias);
	}

	/**
	 * Returns the list of column names in the result set.
	 * @return a list of string names.
	 */
	public List<String> getColumnNames()
	{
		// Returns the internal list itself, so changes by the caller affect column resolution.
		return this.columnNames;
	}

	/**
	 * Search for a column that matches the specified name or column alias.
	 * @param columnNameOrAlias The name or column title.
	 * @return the column name or null if the column was not found.
	 * @throws Exception
	 */
	private String resolveColumn(String columnNameOrAlias)
			throws Exception
	{
		// If we have no entered value or list of columns, don't even continue.
		if (this.columnNames == null || PlatformUtils.isEmpty(columnNameOrAlias))
			return null;

		// First check for an exact match.
		if (this.columnNames.contains(columnNameOrAlias))
			return columnNameOrAlias;

		// Check for case-insensitive matches next.
		for (int index = 0; index < this.columnNames.size(); ++index)
		{
			// When several columns differ only in case, the first in column order wins.
			if (PlatformUtils.equalsIgnoreCase(this.columnNames.get(index), columnNameOrAlias))
				return this.columnNames.get(index);
		}

		return null;
	}
}
