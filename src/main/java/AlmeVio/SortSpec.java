package AlmeVio;

/** A sort key: column name and direction. */
public interface SortSpec {
  String getColumnName();

  SortDirection getDirection();
}
