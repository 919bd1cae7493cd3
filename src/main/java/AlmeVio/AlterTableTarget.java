package AlmeVio;

/**
 * What an ALTER TABLE does to the table's columns.
 */
public enum AlterTableTarget {
  ADD, DROP
}
