package AlmeVio;

import java.util.List;

/** A statement that owns a column list with values (INSERT, UPDATE, UPSERT, SET). */
public interface ColumnOwner {
  List<ColumnRef> getColumns();
}
