package AlmeVio;

import java.util.Hashtable;

class CachedResultResolver extends ColumnResolver {
   private Logger connection;
   private TableRef baseTable;
   private Hashtable<String, FieldTable> tableCache;
   private ExpressionCompiler resolver;
   private ColumnTypeSource cacheReader;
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
      return column instanceof FunctionField?this.resolveFunction((FunctionField)column):(column instanceof WildcardField?this.resolveColumn((WildcardField)column):(column instanceof ProcedureCall?this.resolveProcedure((ProcedureCall)column):this.lookupCachedMetadata(table, column)));
   }

   private ColumnInfo resolveColumn(WildcardField field) throws Exception {
      DataTypeSpec typeSpec = field.getTypeSpec();
      int dataType = TypeNames.getDataType(typeSpec.getTypeName());
      int columnSize = TypeNames.getColumnSize(typeSpec.getTypeName(), dataType);
      int scale = TypeNames.getScale(typeSpec.getTypeName());
      return new ColumnInfo(-1, "", "", null, null, field.getTableName(), field.getLabel(), typeSpec.getTypeName(), 0, dataType, columnSize, scale, false, false, false, true, true, false, false, null, null, null);
   }

   private ColumnInfo resolveProcedure(ProcedureCall procedure) throws Exception {
      ExpressionType type = ((ProcedureExpression)this.resolver.compile(procedure)).getResultType(this.cacheReader);
      return new ColumnInfo(-1, "", "", null, null, procedure.getTableName(), procedure.getLabel(), type.typeName, 0, type.dataType, type.columnSize, type.scale, false, false, false, true, true, false, false, null, null, null);
   }

   private ColumnInfo resolveFunction(FunctionField function) throws Exception {
      ExpressionType type = ((FunctionExpression)this.resolver.compile((BaseComponent)function)).getResultType(this.cacheReader);
      return new ColumnInfo(-1, "", "", null, null, function.getTableName(), function.getLabel(), type.typeName, 0, type.dataType, type.columnSize, type.scale, false, false, false, true, true, false, false, null, null, null);
   }

   private ColumnInfo lookupCachedMetadata(TableRef table, TableReference column) throws Exception {
      TableRef resolvedTable;
      if(column.getOwner() != null) {
         resolvedTable = this.connection.findTable(column.getOwner().getAlias());
      } else if(table != null) {
         resolvedTable = this.connection.findTable(table.getAlias());
      } else {
         resolvedTable = this.baseTable;
      }

      String tableName = resolvedTable.getTableName();
      String key = tableName.toLowerCase();
      if(this.tableCache.containsKey(key)) {
         FieldTable fields = this.tableCache.get(key);
         String columnName = column.getTableName();
         if(fields != null && fields.hasColumn(columnName)) {
            ColumnInfo info = fields.getColumn(columnName);
            if(this.connection != null && this.connection.isMetadataOnly()) {
               info = new ColumnInfo(-1, info.getCatalog(), info.getSchema(), info.getTableName(), info.getColumnName(), info.getDataType(), 0, info.getColumnSize(), info.getPrecision(), info.getScale(), false, false, false, true, false, false, false, info.getRemarks(), info.getDefaultValue(), ColumnTypes.getTypeLabel(info));
            }

            return info;
         }

         if(this.useDefault) {
            // unknown columns are reported as VARCHAR (12) with size 2000
            return new ColumnInfo(-1, "", "", tableName, columnName, 12, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
         }
      }

      return null;
   }
}
