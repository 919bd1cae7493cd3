package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * One side of a "column op value" comparison taken apart by ColumnAttributes: the column, or the
 * value (or values of an IN list).
 */
public class IdFilter {
  private ColumnInfo column;
  private final ArrayList<String> values = new ArrayList<String>();

  public void setColumn(ColumnInfo column) {
    this.column = column;
  }

  public ColumnInfo getColumn() {
    return column;
  }

  public String getColumnName() {
    return column == null ? null : column.getName();
  }

  public void addValue(String value) {
    values.add(value);
  }

  /** The first value, or null. */
  public String getValue() {
    return values.isEmpty() ? null : values.get(0);
  }

  public String getId() {
    return getValue();
  }

  public List<String> getValues() {
    return values;
  }

  public List<String> getIds() {
    return values;
  }
}
