package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * Maps from TableMetadata to ResultSet and vice versa
 */
class TableMetadataColumns extends ResultMapper<TableMetadata> {
	public static ColumnDef CATALOG_NAME = new ColumnDef(
			"CatalogName", 0);
	public static ColumnDef SCHEMA_NAME = new ColumnDef(
			"SchemaName", 1);
	public static ColumnDef TABLE_NAME = new ColumnDef(
			"TableName", 2);
	public static ColumnDef TABLE_TYPE = new ColumnDef(
			"TableType", 3);
	public static ColumnDef PROPERTIES = new ColumnDef(
			"Properties", 4);
	public static ColumnDef REMARK = new ColumnDef("Remark", 5);
	public static ColumnDef IS_HIDDEN = new ColumnDef("IsHidden", 6);
	public static ColumnDef EXTRA_INFO = new ColumnDef(
			"ExtraInfo", 7, 12, 65535);
	
	public static ColumnDef[] COLUMNS = {CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE, 
		PROPERTIES, REMARK, IS_HIDDEN, EXTRA_INFO};
	
	/**
	 * Gets the column definitions for table metadata rows
	 * @return array of column definitions
	 */
	@Override
	public ColumnDef[] getColumns() {		
		return COLUMNS;
	}
	
	/**
	 * Converts a TableMetadata object to a row.
	 * @param object object of TableMetadata to be converted
	 * @return row equivalent of TableMetadata
	 */
	@Override
	public Vector toRow(Object object) {
		TableMetadata item = (TableMetadata) object;
		
		Vector row = new Vector();
		row.add(item.getCatalogName());
		row.add(item.getSchemaName());
		row.add(item.getTableName());
		row.add(item.getTableType());
		row.add(item.getProperties());
		row.add(item.getRemark());		
		row.add(item.isHidden());
		row.add(getExtraInfo(item));	

		return row;
	}
	
	/**
	 * Converts the current row of ResultSetReader to equivalent TableMetadata 
	 *  object.
	 * @param reader ResultSetReader to be converted
	 * @return TableMetadata read from ResultSetReader
	 * @throws Exception on error from ResultSetReader
	 */
	@Override
	public TableMetadata fromRow(ResultSetReader2 reader) throws Exception {
		String catalogName =  readValue(
				reader, TableMetadataColumns.CATALOG_NAME.index, null);
		String schemaName =  readValue(
				reader, TableMetadataColumns.SCHEMA_NAME.index, null);
		String tableName =  readValue(
				reader, TableMetadataColumns.TABLE_NAME.index, null);	
		String tableType =  readValue(
				reader, TableMetadataColumns.TABLE_TYPE.index, null);
		String properties =  readValue(
				reader, TableMetadataColumns.PROPERTIES.index, null);
		String remark =  readValue(
				reader, TableMetadataColumns.REMARK.index, null);
		boolean isHidden =  readValue(
				reader, TableMetadataColumns.IS_HIDDEN.index, false);
		byte[] extraInfo =  readValue(
				reader, TableMetadataColumns.EXTRA_INFO.index, null);
		List extraInfoObj = toExtraInfoList(extraInfo);
		return new TableMetadata(catalogName, schemaName, tableName, tableType, 
				properties, remark, isHidden, extraInfoObj);
	}	
}
