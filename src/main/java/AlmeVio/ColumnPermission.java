package AlmeVio;

/**
 * A privilege the connection's user has on a column: SELECT, INSERT or UPDATE.
 */
public class ColumnPermission {
    /** The access types, as the bits of getColumnPermissions' accessType (0 asks for all). */
    public static final int SELECT = 1, INSERT = 2, UPDATE = 4;
    public final String table;
    public final String column;
    public final String privilege;

    public ColumnPermission(String table, String column, String privilege) {
        this.table = table;
        this.column = column;
        this.privilege = privilege;
    }
}
