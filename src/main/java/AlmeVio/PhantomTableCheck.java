package AlmeVio;

/**
 * Tells the names that may be phantom tables: a custom object named without its "__" suffix. With
 * PhantomTables on, NameMapper.resolvePhantomTable looks such a name up for its internal name;
 * a name that carries a suffix is an API name already.
 */
public class PhantomTableCheck {
    public static boolean isPhantomTable(String tableName) {
        return tableName != null && !tableName.contains("__");
    }
}
