package AlmeVio;

/**
 * Moves a table of the cache database: its rows go to a new table of the same columns, and the
 * old table is dropped, so that a table of the latest layout can take its name.
 */
class TableCopier {
    static void copyTable(StatementExecutor executor, TableRef from, TableRef to) throws Exception {
        executor.run("CREATE TABLE " + to.i() + " AS SELECT * FROM " + from.i());
        SchemaUtils.dropTable(executor, from, false);
    }
}
