package AlmeVio;

/**
 * Chooses the table references of a statement, by their kind, and what of each is kept.
 */
public interface TableRefFilter {
  TableRef project(TableRef tableName, TableKind type);

  boolean accept(TableRef tableName, TableKind type);

  boolean reject(TableRef tableName, TableKind type);
}
