package AlmeVio;

/**
 * The store of the state an operation keeps between the pages of one query (a bulk batch, a
 * worker), under the query's iterator id; StateStore is the store.
 */
public abstract class StateStoreWriter {
    public abstract void put(String key, Object state);

    /**
     * Called once a page has been handed out. The entries are kept as they are put, so there is
     * nothing left to write.
     */
    public void commit() {
    }
}
