package AlmeVio;

/**
 * The kinds of entries a connection's metadata cache keeps (ConnectionInfo.getMetadataCache).
 */
public enum LogCategory {
  Tables, TableColumns
}
