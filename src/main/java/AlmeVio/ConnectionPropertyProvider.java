package AlmeVio;

/**
 * Supplies a connection property table as a flat array of fixed-size blocks, one block a property.
 */
interface ConnectionPropertyProvider {
    String[] getProperties();
}
