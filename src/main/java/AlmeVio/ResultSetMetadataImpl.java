/*
 * Answers JDBC column metadata queries from an array of ColumnInfo objects for a connection. The
 * constructor computes display sizes once through the connector's type mapper, while type names
 * are resolved lazily and cached per column. Column arguments are 1-based as in JDBC and map to
 * columns[column - 1]. Several answers, such as searchability and currency, are fixed constants.
 */
package AlmeVio;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Column metadata of a result set, shaped like JDBC's ResultSetMetaData.
 */
public class ResultSetMetadataImpl implements java.sql.ResultSetMetaData {
  public static final int columnNoNulls = 0;
  public static final int columnNullable = 1;
  public static final int columnNullableUnknown = 2;
  public static final int METADATA_CALL_INFO = 5;
  /* the columns described */
  private ColumnInfo[] columns;
  /* the prepared display size values */
  private int[] displaySizes;
  /* the connection to which metadata is about */
  private SqlConnection connection;
  /* the logger */
  private Logger logger;
  /* the session to use for information */
  private DataSession session;
  /* the array of prepared type names */
  private String[] typeNames;

  /**
   * Creates a new instance.
   *
   * @param connection the connection to which metadata is about.
   * @param columns    the columns represented.
   * @param logger     the logger.
   */
  public ResultSetMetadataImpl(SqlConnection connection, ColumnInfo[] columns,
    Logger logger) {
    // connection must be assigned before computeDisplaySizes runs, because that method reads
    // connection.connector; with null columns, both displaySizes and typeNames stay null.
    this.connection = connection;
    this.columns = columns;
    this.displaySizes = computeDisplaySizes(this.columns);
    this.logger = logger;
    this.session = this.connection.getDataConnection().getSession();
    if (this.columns != null) {
      this.typeNames = new String[columns.length];
    }
  }

  public int getColumnCount() throws SQLException {
    return columns != null ? columns.length : 0;
  }

  /**
   * For accessors that index columns, an argument of 0 or above the column count throws
   * ArrayIndexOutOfBoundsException.
   */
  public boolean isAutoIncrement(int column) throws SQLException {
    return columns[column - 1].isAutoIncrement();
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return true;
  }

  public boolean isSearchable(int column) throws SQLException {
    return false;
  }

  public boolean isCurrency(int column) throws SQLException {
    return false;
  }

  public int isNullable(int column) throws SQLException {
    // Only columnNullable (1) or columnNoNulls (0) is returned; columnNullableUnknown is never
    // reported.
    return columns[column - 1].isNullable() ? columnNullable : columnNoNulls;
  }

  public boolean isSigned(int column) throws SQLException {
    String unsigned = null;
    // A column is signed only when an IsUnsigned property exists and PlatformUtils.matches accepts
    // it against false; a missing property reports unsigned.
    if ((unsigned = columns[column - 1].getProperty("IsUnsigned")) != null) {
      return PlatformUtils.matches("false", unsigned);
    }
    return false;
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    return displaySizes[column - 1];
  }

  public String getColumnLabel(int column) throws SQLException {
    String label = columns[column - 1].getLabel();
    // A null or empty label falls back to the column name.
    if (label == null || label.length() <= 0) {
      label = getColumnName(column);
    }
    return label;
  }

  public String getColumnName(int column) throws SQLException {
    return columns[column - 1].getName();
  }

  public String getSchemaName(int column) throws SQLException {
    return columns[column - 1].getSchema();
  }

  public int getPrecision(int column) throws SQLException {
    int type = getColumnType(column);
    int precision = columns[column - 1].getPrecision();

    // A negative stored precision reports 0 for every type.
    if (precision > -1) {
      switch (type) {
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.DOUBLE:
          // These numeric types report the column size instead of the stored precision.
          return columns[column - 1].getColumnSize();
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.VARCHAR:
        case Types.BOOLEAN:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
        case Types.BLOB:
          return precision;
        case Types.INTEGER: {
          // INTEGER uses the connection's integerprecision setting when it is not -1, so a setting
          // of 10 yields 10 whatever the column size; with the default -1 it falls back to column
          // size.
          int ip = connection.getDataConnection().getInt("integerprecision", -1);
          return (-1 != ip) ? ip : columns[column - 1].getColumnSize();
        }
        default:
          return precision;
      }
    }

    return 0;
  }

  public int getScale(int column) throws SQLException {
    int scale = columns[column - 1].getScale();
    // A negative scale is reported as 0.
    return scale > -1 ? scale : 0;
  }

  public String getTableName(int column) throws SQLException {
    return columns[column - 1].getTable();
  }

  public String getCatalogName(int column) throws SQLException {
    return columns[column - 1].getCatalog();
  }

  public String getColumnClassName(int column) throws SQLException {
    return TypeMapper.getClassName(getColumnType(column));
  }

  public int getColumnType(int column) throws SQLException {
    // OTHER types may carry extra bits above the low 16
    int type = columns[column - 1].getType();
    // Only the low 16 bits are compared with Types.OTHER (1111). For example, 0x10457 has low bits
    // 0x457 = 1111 and is reported as plain OTHER, while other types pass through unchanged,
    // including any high bits.
    return (Types.OTHER == (0xffff & type)) ? Types.OTHER : type;
  }

  public String getColumnTypeName(int column) throws SQLException {
    // A resolved name is cached per column, but a null result stays uncached and is looked up
    // again on the next call. ApiException is converted to SQLException through
    // SqlExceptions.wrap.
    if (typeNames[column - 1] == null) {
      ColumnInfo info = columns[column - 1];
      String type = null;
      try {
        type = TypeNames.getTypeName(info, session);
      } catch (ApiException exception) {
        throw SqlExceptions.wrap(exception);
      }
      typeNames[column - 1] = type;
    }

    return typeNames[column - 1];
  }

  public boolean isReadOnly(int column) throws SQLException {
    return columns[column - 1].isReadOnly();
  }

  public boolean isWritable(int column) throws SQLException {
    // Delegates to isSearchable, which always returns false, so no column reports writable.
    return isSearchable(column);
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return false;
  }


  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }


  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }


  /**
   * Helper method to prepare display sizes.
   */
  private int[] computeDisplaySizes(ColumnInfo[] columns) {
    if (columns == null) return null;
    int count = columns.length;
    int[] displaySizes = new int[count];
    TypeMapper2 mapper = connection.connector.getTypeMapper();
    ColumnInfo column;
    for (int i = 0; i < count; i++) {
      column = columns[i];
      // The third mapType argument marks reference columns: it is true when isReference() is set
      // or a non-empty References property exists.
      displaySizes[i] = mapper.mapType(column.getType(), column.getPrecision(), column.isReference() || !PlatformUtils.isNullOrEmpty(column.getProperty("References")));
    }
    return displaySizes;
  }
}
