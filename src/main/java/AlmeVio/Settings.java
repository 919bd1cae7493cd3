package AlmeVio;

/**
 * The table types the schema queries list as tables and as views (the TableType of sys_tables).
 */
class Settings {
    private static final Settings INSTANCE = new Settings();

    static Settings getInstance() {
        return INSTANCE;
    }

    String[] getTableTypes() {
        return new String[] { "TABLE" };
    }

    String[] getViewTypes() {
        return new String[] { "VIEW" };
    }
}
