package AlmeVio;

/**
 * The type name a result column reports: the service's or script's name when the column has one,
 * else the SQL name of its type.
 */
public class TypeNames {
    public static String getTypeName(ColumnInfo column, DataSession session) {
        return column.getTypeName() != null ? column.getTypeName() : TypeMapper.getTypeName(column.getType());
    }
}
