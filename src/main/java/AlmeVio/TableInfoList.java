package AlmeVio;

/**
 * List of table information objects.
 */

public class TableInfoList extends ColumnCollection<TableMetadata>
{
  /** Build a new list instance.
   * @param tables the tables to include in the list */
  public TableInfoList(TableMetadata[] tables)
  {
    super(tables);
  }

  /** Build a new list instance that initially contains no table. */
  public TableInfoList()
  {
    super(new TableMetadata[0]);
  }

  /** Gets the metadata for a table object by index.
   * @param index the index to locate the table (starting at 0)
   * @return the descriptor for the desired table
   * @throws ApiException if the index is invalid */
  public TableMetadata getTable(int index) throws ApiException
  {
    return getAt(index);
  }

  /** Gets the metadata for a table object by name.
   * @param tableName the name of the table to get metadata for
   * @return the descriptor for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public TableMetadata getTableByName(String tableName) throws ApiException
  {
    return getByKey(tableName);
  }

  /** Gets the value of CatalogName for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the CatalogName for the desired table
   * @throws ApiException if the index is invalid */
  public String getCatalogName(int index) throws ApiException
  {
    return getAt(index).getCatalogName();
  }

  /** Gets the value of CatalogName for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the CatalogName for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public String getCatalogNameByName(String tableName) throws ApiException
  {
    return getByKey(tableName).getCatalogName();
  }

  /** Gets the value of SchemaName for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the SchemaName for the desired table
   * @throws ApiException if the index is invalid */
  public String getSchemaName(int index) throws ApiException
  {
    return getAt(index).getSchemaName();
  }

  /** Gets the value of SchemaName for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the SchemaName for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public String getSchemaNameByName(String tableName) throws ApiException
  {
    return getByKey(tableName).getSchemaName();
  }

  /** Gets the value of TableName for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the TableName for the desired table
   * @throws ApiException if the index is invalid */
  public String getTableName(int index) throws ApiException
  {
    return getAt(index).getTableName();
  }

  /** Gets the value of TableName for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the TableName for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public String getTableNameByName(String tableName) throws ApiException
  {
    return getByKey(tableName).getTableName();
  }

  /** Gets the value of TableType for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the TableType for the desired table
   * @throws ApiException if the index is invalid */
  public String getTableType(int index) throws ApiException
  {
    return getAt(index).getTableType();
  }

  /** Gets the value of TableType for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the TableType for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public String getTableTypeByName(String tableName) throws ApiException
  {
    return getByKey(tableName).getTableType();
  }

  /** Gets the value of Remarks for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the Remarks for the desired table
   * @throws ApiException if the index is invalid */
  public String getRemarks(int index) throws ApiException
  {
    return getAt(index).getRemarks();
  }

  /** Gets the value of Remarks for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the Remarks for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public String getRemarksByName(String tableName) throws ApiException
  {
    return getByKey(tableName).getRemarks();
  }

  /** Gets the value of Hidden for a table object by index.
   * @param index the index to locate the table (starting at 0).
   * @return the Hidden for the desired table
   * @throws ApiException if the index is invalid */
  public boolean isHidden(int index) throws ApiException
  {
    return getAt(index).isHidden();
  }

  /** Gets the value of Hidden for a table object by TableName.
   * @param tableName the TableName for the desired table.
   * @return the Hidden for the desired table
   * @throws ApiException if the name does not identify an existing table */
  public boolean isHiddenByName(String tableName) throws ApiException
  {
    return getByKey(tableName).isHidden();
  }

  /** Returns the tables of this list as an array.
   * @return the tables of this list */
  public TableMetadata[] buildIndex()
  {
    return elements.toArray(new TableMetadata[elements.size()]);
  }

  /**
   * Lookup the index of a table entry that compares equal to the key built
   * from the given catalog, schema and table name.
   * @param catalogName the catalog to match
   * @param schemaName the schema to match
   * @param tableName the table name to match
   * @return the index of the matching table or -1 if there is no table that
   * satisfies the given key
   */
  public int indexOfTable(
      String catalogName,
      String schemaName,
      String tableName)
  {
    int n = size();
    TableMetadata key = new TableMetadata(
        catalogName,
        schemaName,
        tableName,
        null,
        null,
        null,
        false, null);
    for (int i = 0; i < n; i++)
    {
      try
      {
        if (compare(key, getTable(i)) == 0)
        {
          return i;
        }
      }
      catch (Exception e)
      {
        // we do not expect any exceptions as these are index operations within bounds NOOP
      }
    }
    return -1;
  }

  /** {@inheritDoc} */
  @Override
  public String getExtraInfo(int  metaObjPos, String  extraInfoName) throws ApiException {
    return getAt(metaObjPos).getExtraInfo(extraInfoName);
  }

  /** {@inheritDoc} */
  @Override
  public String getExtraInfo(String  metaObjName, String  extraInfoName) throws ApiException {
    return getByKey(metaObjName).getExtraInfo(extraInfoName);
  }

  /** {@inheritDoc} */
  @Override
  public String[] getExtraInfoArray(int  metaObjPos, String  extraInfoName) throws ApiException {
    return getAt(metaObjPos).getExtraInfoNames();
  }

  /** {@inheritDoc} */
  @Override
  public String[] getExtraInfoArray(String  metaObjectName) throws ApiException {
    return getByKey(metaObjectName).getExtraInfoNames();
  }

  // ColumnCollection<TableMetadata> overrides

  /**
   * Compares two table {@link TableMetadata} components.
   * <p/>
   * To determine equality the catalog name, the schema name and the
   * table name are used.
   */
  @Override
  public int compare(TableMetadata col1, TableMetadata col2)
  {
    if (col1 != null && col2 != null)
    {
      int result = compareStrings(col1.getCatalogName(), col2.getCatalogName());

      if (result != 0)
      {
        return result;
      }

      result = compareStrings(col1.getSchemaName(), col2.getSchemaName());

      if (result != 0)
      {
        return result;
      }

      return compareStrings(col1.getTableName(), col2.getTableName());
    }
    else
    {
      return 0;
    }
  }

  /** {@inheritDoc} */ 
  @Override
  protected String keyOf(TableMetadata elem)
  {
    return elem.getTableName();
  }

  /** {@inheritDoc} */
  @Override
  protected String valueOf(TableMetadata elem, String property)
  {
    if (PlatformUtils.equalsIgnoreCase("CatalogName", property))
    {
      return elem.getCatalogName();
    }
    if (PlatformUtils.equalsIgnoreCase("SchemaName", property))
    {
      return elem.getSchemaName();
    }
    if (PlatformUtils.equalsIgnoreCase("TableName", property))
    {
      return elem.getTableName();
    }
    if (PlatformUtils.equalsIgnoreCase("InternalTableName", property))
    {
      // Internal table name has to be extra information
      return elem.getExtraInfo("InternalTableName");
    }
    if (PlatformUtils.equalsIgnoreCase("TableType", property))
    {
      return elem.getTableType();
    }

    // Other properties default to the key property TableName
    return elem.getTableName();
  }

  /** {@inheritDoc} */ 
  @Override
  protected boolean matches(TableMetadata elem, int operator, String value, String property)
  {
    if (operator == 1001) // 1001 accepts the tables that are not hidden
    {
      return !elem.isHidden();
    }

    if (property != null && property.equals("TableName"))
    {
      // We accept the entry if the internal table name matches.
      String internalTableName = elem.getExtraInfo("InternalTableName");
      if (internalTableName != null
          && internalTableName.length() > 0
          && super.matches(elem, operator, value, "InternalTableName"))
      {
        return true;
      }
    }

    return super.matches(elem, operator, value, property);
  }

  /** {@inheritDoc} */
  @Override
  protected void checkIndex(int index) throws ApiException
  {
    throw new ApiException(
        "SqlException",
        ErrorFactory2.format(
            "Invalid table index [{0}].", index));
  }

  /** {@inheritDoc} */
  @Override
  protected void throwKeyNotFound(String keyValue) throws ApiException
  {
    throw new ApiException(
        "SqlException",
        ErrorFactory2.format(
            "Invalid table name '{0}'",
            new Object[] {keyValue}));
  }
}
