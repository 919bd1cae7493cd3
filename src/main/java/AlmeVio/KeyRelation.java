package AlmeVio;

/**
 * A foreign key: a reference column of a table (the foreign side) and the key column of the table
 * it refers to (the primary side), with the relationship's name.
 */
public class KeyRelation {
    public final String primaryTable;
    public final String primaryColumn;
    public final String foreignTable;
    public final String foreignColumn;
    public final String name;

    public KeyRelation(String primaryTable, String primaryColumn, String foreignTable, String foreignColumn, String name) {
        this.primaryTable = primaryTable;
        this.primaryColumn = primaryColumn;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
        this.name = name;
    }
}
