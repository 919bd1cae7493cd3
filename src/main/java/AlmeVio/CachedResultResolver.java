/*
 * Resolves the type metadata of a column reference in a query, choosing a strategy by the
 * reference's kind. Function and procedure references are compiled with an ExpressionCompiler and
 * typed through a CachedColumnTypeSource that reads the same table cache. Wildcard fields get
 * their type from their own type name. Plain columns are looked up in the cache, keyed by
 * lower-cased table name. The cache map passed in is shared with the type source, so both read the
 * same entries.
 */
package AlmeVio;

import java.util.Hashtable;

class CachedResultResolver extends ColumnResolver {
   private Logger connection;
   private TableRef baseTable;
   private Hashtable<String, FieldTable> tableCache;
   private ExpressionCompiler resolver;
   private ColumnTypeSource cacheReader;
   /**
    * When true, a column missing from a cached table yields a placeholder column instead of null.
    */
   private boolean useDefault;

   public CachedResultResolver(SqlDialect dialect, Logger connection, Hashtable<String, FieldTable> tableCache, boolean useDefault) {
      this.connection = connection;
      this.tableCache = tableCache;
      this.resolver = new ExpressionCompiler();
      this.baseTable = connection.getDefaultTable();
      this.cacheReader = new CachedColumnTypeSource(dialect, connection, this.baseTable, tableCache);
      this.useDefault = useDefault;
   }

   @Override
   public ColumnInfo resolve(TableRef table, TableReference column) throws Exception {
      // Any reference that is not a function, wildcard or procedure falls through to the cache
      // lookup.
      return column instanceof FunctionField?this.resolveFunction((FunctionField)column):(column instanceof WildcardField?this.resolveColumn((WildcardField)column):(column instanceof ProcedureCall?this.resolveProcedure((ProcedureCall)column):this.lookupCachedMetadata(table, column)));
   }

   private ColumnInfo resolveColumn(WildcardField field) throws Exception {
      ExpressionType type = new ExpressionType(field.getTypeName());
      return new ColumnInfo("", "", null, field.getLabel(), type.dataType, type.columnSize, type.scale);
   }

   private ColumnInfo resolveProcedure(ProcedureCall procedure) throws Exception {
      ExpressionType type = ((ProcedureExpression)this.resolver.compile(procedure)).getResultType(this.cacheReader);
      return new ColumnInfo("", "", null, procedure.getLabel(), type.dataType, type.columnSize, type.scale);
   }

   private ColumnInfo resolveFunction(FunctionField function) throws Exception {
      ExpressionType type = ((FunctionExpression)this.resolver.compile((BaseComponent)function)).getResultType(this.cacheReader);
      return new ColumnInfo("", "", null, function.getOutputName(), type.dataType, type.columnSize, type.scale);
   }

   private ColumnInfo lookupCachedMetadata(TableRef table, TableReference column) throws Exception {
      TableRef resolvedTable;
      // Table precedence is the column's own owner alias, then the passed table's alias, then the
      // connection's default table.
      if(column.getOwner() != null) {
         resolvedTable = this.connection.findTable(column.getOwner().getAlias());
      } else if(table != null) {
         resolvedTable = this.connection.findTable(table.getAlias());
      } else {
         resolvedTable = this.baseTable;
      }

      String tableName = resolvedTable.getTableName();
      // The cache is keyed by lower-cased name, so a table named Account is looked up under the
      // key account.
      String key = tableName.toLowerCase();
      if(this.tableCache.containsKey(key)) {
         FieldTable fields = this.tableCache.get(key);
         String columnName = column.getTableName();
         if(fields != null && fields.getColumn(columnName) != null) {
            ColumnInfo info = fields.getColumn(columnName);
            // In metadata-only mode a new ColumnInfo built from the cached one's seven basic
            // fields is returned, not the cached instance.
            if(this.connection != null && this.connection.isMetadataOnly()) {
               info = new ColumnInfo(info.getCatalog(), info.getSchema(), info.getTableName(), info.getColumnName(), info.getDataType(), info.getColumnSize(), info.getScale());
            }

            return info;
         }

         if(this.useDefault) {
            // unknown columns are reported as VARCHAR (12) with size 2000
            return new ColumnInfo("", "", tableName, columnName, 12, 2000, 0);
         }
      }

      // Null when the table is not cached, or when the column is unknown and useDefault is false.
      return null;
   }
}
