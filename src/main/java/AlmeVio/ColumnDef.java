package AlmeVio;

/** A column of CREATE TABLE or ALTER TABLE ADD: name TYPE(length, scale) and its options. */
public class ColumnDef {
  /** The position of a column in a metadata row (TableMetadataColumns). */
  public int index;

  public ColumnDef() {
  }

  public ColumnDef(String name, int index) {
    this.name = name;
    this.index = index;
  }

  /** A metadata row column of a java.sql.Types type and size. */
  public ColumnDef(String name, int index, int sqlType, int size) {
    this(name, index);
    this.typeName = TypeMapper.getTypeName(sqlType);
    this.size = this.length = String.valueOf(size);
  }

  public String name;
  public String typeName;
  /** The first type argument, as written (null when none); size is the same. */
  public String length;
  public String size;
  /** The second type argument, as written (null when none). */
  public String scale;
  public boolean nullable = true;
  public boolean primaryKey;
  public String options = "";
  public String defaultValue;
}
