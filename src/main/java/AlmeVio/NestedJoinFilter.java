package AlmeVio;

/**
 * Filter for table references that can leave out named nested joins.
 */
final class NestedJoinFilter implements TableRefFilter {

  /** Whether named nested joins are filtered out. */
  private boolean filterNested = false;

  /**
   * Creates a filter instance.
   * @param filterNested Whether named nested joins are filtered out.
   */
  public NestedJoinFilter(boolean filterNested) {
    this.filterNested = filterNested;
  }

  /**
   * Creates a projection of the table reference for the given kind.
   * @param tableName The table reference.
   * @param type The kind of the reference.
   */
  @Override
  public TableRef project(TableRef tableName, TableKind type) {
    if (TableKind.SimpleTable == type) {
      return new TableRef(
          tableName.getCatalog(),
          tableName.getSchema(),
          tableName.getName(),
          tableName.getAlias());
    } else if (TableKind.NestedJoin == type) {
      return new TableRef(
          tableName.getAlias(),
          tableName.getRelatedRef());
    } else if (TableKind.NestedQuery == type) {
      return new TableRef(
          tableName.getNestedQuery(),
          tableName.getAlias());
    }  else if (TableKind.JoinPart == type) {
      return new TableRef(
          tableName.getCatalog(),
          tableName.getSchema(),
          tableName.getName(),
          tableName.getAlias());
    } else {
      return new TableRef(
          tableName.getName(),
          tableName.getAlias());
    }
  }

  /**
   * Whether the specified reference qualifies.
   * @param tableName The table reference.
   * @param type The kind of the reference.
   */
  @Override
  public boolean accept(TableRef tableName, TableKind type) {
    if (TableKind.NestedJoin == type && filterNested) {
      if (hasName(tableName.getAlias())) {
        return false;
      }
    }
    return true;	
  }

  /**
   * Whether the specified reference does not qualify.
   * @param tableName The table reference.
   * @param type The kind of the reference.
   */
  @Override
  public boolean reject(TableRef tableName, TableKind type) {
    if (TableKind.NestedJoin == type && filterNested) {
      if (hasName(tableName.getAlias())) {
        return true;
      }
    }
    return false; 
  }

  /**
   * Checks whether a name is set.
   * @param s The specified string to check.
   */
  private static boolean hasName(String s) {
    return !PlatformUtils.isNullOrEmpty(s);
  }
}
