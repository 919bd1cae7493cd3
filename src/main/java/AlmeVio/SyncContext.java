package AlmeVio;

/**
 * A replication job whose status the status table keeps: the table it copies.
 */
class SyncContext {
    final String table;

    SyncContext(String table) {
        this.table = table;
    }
}
