package AlmeVio;

import java.util.List;

/**
 * A cursor over rows held in memory, each a list of values in the order of its columns.
 */
public class ListResultReader implements ResultSetReader2 {
  private final List rows;
  private int position = -1;

  public ListResultReader(List rows) {
    this.rows = rows;
  }

  @Override
  public boolean next() {
    return ++position < rows.size();
  }

  @Override
  public Object getObject(int columnIndex) {
    return ((List) rows.get(position)).get(columnIndex);
  }
}
