/*
 * Rewrites fixed metadata queries of the form SELECT * FROM ASYS_name into queries over the
 * sys_tables, sys_tablecolumns, sys_procedures, sys_procedureparameters and sys_keycolumns tables.
 * Each rewrite renames and derives columns to a fixed shape. The two helpers build identifiers
 * from several name columns, bracketed or joined by underscores. Table and view listings are
 * filtered by the type lists in Settings. Any query not matched is passed through unchanged.
 */
package AlmeVio;

class SchemaQueryBuilder extends MetadataQuery{

	public SchemaQueryBuilder(ConnectionConfig connection) {
		super(connection);
	}

	@Override
	protected String rewriteQuery(String query){
		// Stays empty unless a branch matches, which the check at the end uses to decide between
		// the rewrite and the original query.
		StringBuilder sb=new StringBuilder();
		if(PlatformUtils.isEqual("SELECT * FROM ASYS_TABLES", query)){
            sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
            sb.append(", TableName, CatalogName, SchemaName");
            sb.append("  FROM sys_tables");
            // Both the tables and views listings read sys_tables and differ only in which Settings
            // type list filters TableType; an empty list adds no WHERE clause, so every row is
            // returned.
            String typeString = formatTypes(Settings.getInstance().getTableTypes());
            if (!PlatformUtils.isNullOrEmpty(typeString))
            	sb.append(" WHERE TableType IN (").append(typeString).append(")");
		}else if(PlatformUtils.isEqual("SELECT * FROM ASYS_VIEWS", query)){
            sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
            sb.append(", TableName, CatalogName, SchemaName");
            sb.append("  FROM sys_tables");
            
            String typeString = formatTypes(Settings.getInstance().getViewTypes());
            
            if (!PlatformUtils.isNullOrEmpty(typeString))
                sb.append(" WHERE TableType IN (").append(typeString).append(")");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_TABLECOLUMNS", query) || PlatformUtils.isEqual("SELECT * FROM ASYS_VIEWCOLUMNS", query)){
        	sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "Id")).append(",");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "ParentId")).append(",");
            sb.append("ColumnName, Ordinal,\n");
            // A column that is both key and read-only is always reported as not nullable, whatever
            // IsNullable says.
            sb.append("  CASE \n");
            sb.append("    WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 0\n");
            sb.append("    ELSE (CASE WHEN IsNullable THEN 1 ELSE 0 END)\n");
            sb.append("  END AS IsNullable,\n");
            sb.append("  _EF_DATA_TYPE_(DataType) as DataType,");
            sb.append("(CASE WHEN IsGeneratedColumn THEN 1 ELSE 0 END) AS IsDbGenerated, ");
            // The same key-and-read-only test marks a column as an identity, so IsIdentity is 1
            // exactly when the CASE above yields IsNullable 0 by that rule.
            sb.append("(CASE WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 1 ELSE 0 END) as IsIdentity,\n");
            sb.append("  NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n");
            sb.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, '' as CollationCatalog, \n");
            sb.append("  '' as CollationSchema, '' as CollationName, \n");
            sb.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
            sb.append("  '' as CharacterSetName, 0 as IsMultiSet\n");
            sb.append("FROM sys_tablecolumns ");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_PROCEDURES", query)){
        	sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
            sb.append("ProcedureName, CatalogName, SchemaName");
            sb.append(" FROM sys_procedures");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_FUNCTIONS", query)){
        	sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
            sb.append("ProcedureName, '' as CatalogName, '' as SchemaName,\n");
            sb.append("  'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n");
            sb.append("  0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n");
            sb.append("  '' as ReturnCollationSchema, '' as ReturnCollationName,\n");
            sb.append("  '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n");
            sb.append("  '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, 0 as IsAggregate, \n");
            sb.append("  0 as IsBuiltIn, 0 as IsNiladic\n");
            sb.append("FROM sys_procedures WHERE ProcedureType = 'FUNCTION'");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_PROCEDUREPARAMETERS", query) || PlatformUtils.isEqual("SELECT * FROM ASYS_FUNCTIONPARAMETERS", query)){
        	sb.append("SELECT ");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName", "ColumnName" }, "Id")).append(",");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "ParentId")).append(",");
            sb.append(" ColumnName as ParameterName, Ordinal, \n");
            sb.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Direction, _EF_DATA_TYPE_(DataType) as DataType,\n");
            sb.append("  NULL as MaxLength, NULL as DateTimePrecision,\n");
            sb.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, ''as CollationCatalog, \n");
            sb.append("  '' as CollationSchema, '' as CollationName, \n");
            sb.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
            sb.append("  '' as CharacterSetName, 0 as IsMultiSet,\n");
            sb.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Mode, NULL as [Default]\n");
            sb.append("FROM sys_procedureparameters ");
            // Ordering is by the derived Id, i.e. by catalog, schema, procedure and parameter
            // name, not by Ordinal.
            sb.append(" ORDER BY Id");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_CONSTRAINTS", query)){
        	sb.append("SELECT ");
            // A key column yields an id such as pk_Orders_OrderId for table Orders and column
            // OrderId; a foreign-key column yields its ForeignKeyName, and any other row yields an
            // empty id.
            sb.append("CASE WHEN IsKey THEN ")
                .append(concatColumns(new String[] { "'pk'", "TableName", "ColumnName" }, null))
                .append(" WHEN IsForeignkey THEN ForeignKeyName ELSE '' END AS Id,");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "TableName")).append(",");
            sb.append("CASE WHEN IsKey THEN ")
                .append(concatColumns(new String[] { "'pk'", "TableName", "ColumnName" }, null))
                .append(" WHEN IsForeignkey=True THEN ForeignKeyName ELSE '' END AS ConstraintName,");
            sb.append("0 as IsDeferrable,");
            sb.append("0 as IsInitiallyDeferred,");
            // Rows that are neither key nor foreign key get NULL here, since the CASE has no ELSE.
            sb.append("CASE WHEN IsKey THEN 'PRIMARY KEY' WHEN IsForeignkey THEN 'FOREIGN KEY' END AS ConstraintType");
            sb.append(" FROM sys_keycolumns");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_CHECKCONSTRAINTS", query)){
        	// The 0 = 1 condition returns no rows, so this query gives only the id and Expression
        	// column shape.
        	sb.append("SELECT '' as id, '' as Expression FROM sys_keycolumns WHERE 0 = 1");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", query) || PlatformUtils.isEqual("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", query)){
        	sb.append("SELECT ");
            sb.append("CASE WHEN IsKey THEN ")
            .append(concatColumns(new String[] { "'pk'", "TableName", "ColumnName" }, null))
            .append(" WHEN IsForeignkey THEN ForeignKeyName ELSE '' END AS ConstraintId,");

            // Each constraint column is linked to its column through the same four-part bracketed
            // id used for table columns.
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ColumnId"));
            sb.append(" FROM sys_keycolumns");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", query)){
        	sb.append("SELECT ");
            sb.append("CASE WHEN IsKey THEN ")
            .append(concatColumns(new String[] { "'pk'", "TableName", "ColumnName" }, null))
            .append(" WHEN IsForeignkey THEN ForeignKeyName ELSE '' END AS Id,");

            sb.append("'' as UpdateRule, '' as DeleteRule,");
            sb.append(" FROM sys_keycolumns WHERE IsForeignkey = TRUE ");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_FOREIGNKEYS", query)){
        	sb.append("SELECT ");
            // Foreign keys are identified by ForeignKeyName; FromColumnId is the referencing
            // column and ToColumnId the referenced one.
            sb.append("ForeignKeyName AS Id,");
            // Ordinal comes from _ROW_NUMBER_() over the result rather than from any stored
            // position.
            sb.append("_ROW_NUMBER_() as Ordinal,");
            sb.append("ForeignKeyName AS ConstraintId,");
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "FromColumnId")).append(",");
            sb.append(bracketedColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "ToColumnId"));
            sb.append(" FROM sys_keycolumns WHERE IsForeignKey=true");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_VIEWCONSTRAINTS", query)){
        	sb.append("SELECT ");
            	// Same shape as the constraints rewrite, but each column is qualified with alias c
            	// because of the join below.
            	sb.append("CASE WHEN c.IsKey THEN ")
            		.append(concatColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, null))
            		.append(" WHEN c.IsForeignkey THEN c.ForeignKeyName ELSE '' END AS Id,");
            	sb.append(bracketedColumns(new String[] { "c.CatalogName", "c.SchemaName", "c.TableName" }, "TableName")).append(",");

            	sb.append("CASE WHEN c.IsKey THEN ")
            		.append(concatColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, null))
            		.append(" WHEN c.IsForeignkey=True THEN c.ForeignKeyName ELSE '' END AS ConstraintName,");
            	sb.append("0 as IsDeferrable,");
            	sb.append("0 as IsInitiallyDeferred,");
            	sb.append("CASE WHEN c.IsKey THEN 'PRIMARY KEY' WHEN c.IsForeignkey THEN 'FOREIGN KEY' END AS ConstraintType");
            	sb.append(" FROM sys_keycolumns c INNER JOIN sys_tables t\n");
            	sb.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName");
            	// The view-type filter is added to the join condition, so only key columns of
            	// tables whose type is in the list remain; an empty list keeps every table.
            	String typeString = formatTypes(Settings.getInstance().getViewTypes());
            	if (!PlatformUtils.isNullOrEmpty(typeString))
            		sb.append(" AND t.TableType IN (").append(typeString).append(")");
        }else if(PlatformUtils.isEqual("SELECT * FROM ASYS_VIEWFOREIGNKEYS", query)){
        	sb.append("SELECT ");
            sb.append("ForeignKeyName AS Id,");
            sb.append("_ROW_NUMBER_() AS Ordinal,");
            sb.append("ForeignKeyName AS ConstraintId,");
            // Unlike the foreign-keys rewrite, the local column is labelled ToColumnId and the
            // referenced column FromColumnId.
            sb.append(bracketedColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ToColumnId")).append(",");
            sb.append(bracketedColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "FromColumnId"));
            sb.append(" FROM sys_keycolumns WHERE IsForeignKey=true");
        }
		
		// An empty builder means no branch matched, so the query is returned as given.
		if(sb.length() == 0)
			return query;
		else
			return sb.toString();
	}
	
    /**
     * Joins the given column expressions with '_' inside CONCAT, then removes every '__' pair; for
     * {'pk', TableName, ColumnName} it emits REPLACE(CONCAT('pk', '_' ,TableName, '_'
     * ,ColumnName), '__', ''). A null or empty alias adds no AS clause, which lets callers embed
     * the result in a CASE.
     */
    private static String concatColumns(String[] columns, String alias) {
        StringBuilder sb = new StringBuilder();
        sb.append("REPLACE(CONCAT(");
        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                sb.append(", '_' ,");
            sb.append(columns[i]);
        }
        sb.append("), '__', '')");
        if (!PlatformUtils.isNullOrEmpty(alias)) {
            sb.append(" AS ");
            sb.append(alias);
        }
        return sb.toString();
    }

    /**
     * Wraps the columns as [a][b][c] through CONCAT and then removes any '[]' pair, so a part with
     * no text leaves no empty brackets; for {CatalogName, SchemaName, TableName} with alias Id it
     * emits REPLACE(CONCAT('[',CatalogName, '][' ,SchemaName, '][' ,TableName,']'), '[]', '') AS
     * Id.
     */
    private static String bracketedColumns(String[] columns, String alias) {
        StringBuilder sb = new StringBuilder();
        sb.append("REPLACE(CONCAT('[',");
        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                sb.append(", '][' ,");
            sb.append(columns[i]);
        }
        sb.append(",']'), '[]', '')");
        if (!PlatformUtils.isNullOrEmpty(alias)) {
            sb.append(" AS ");
            sb.append(alias);
        }
        return sb.toString();
    }
}
