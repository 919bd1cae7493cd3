package AlmeVio;

/** A column of CREATE TABLE or ALTER TABLE ADD: name TYPE(length, scale) and its options. */
public class ColumnDef {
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
