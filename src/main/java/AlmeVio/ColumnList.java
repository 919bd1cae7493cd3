package AlmeVio;

import java.util.ArrayList;

/**
 * A mutable list of tree items (select items, joins, GROUP BY and ORDER BY items, column
 * definitions).
 */
public class ColumnList<T> extends ArrayList<T> {
  public ColumnList() {
    super();
  }

  public ColumnList(int initialCapacity) {
    super(initialCapacity);
  }
}
