package AlmeVio;

/** The type of an expression's value: its type name, java.sql.Types code, size and scale. */
class ExpressionType {
    final String typeName;
    final int dataType;
    final int columnSize;
    final int scale;

    /** The type of a type name (int, double, string, ...), with that type's own size. */
    ExpressionType(String typeName) {
        this.typeName = typeName;
        this.dataType = TypeMapper.getTypeCode(typeName);
        int[] parameters = TypeMapper.getTypeParameters(null, dataType, null, null, false);
        this.columnSize = parameters[0];
        this.scale = parameters[2];
    }

    /** The type of a column's values. */
    ExpressionType(ColumnInfo column) {
        this.typeName = TypeNames.getTypeName(column, null);
        this.dataType = column.getType();
        this.columnSize = column.getColumnSize();
        this.scale = column.getScale();
    }
}
