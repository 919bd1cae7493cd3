package AlmeVio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An operation run in the background on its own row of inputs. The rows it commits are queued
 * for the caller, who waits for the run to end or takes the rows as they come.
 */
public class BulkBatch implements ResultListener {
    private final LinkedBlockingQueue<DatabaseObject> results = new LinkedBlockingQueue<DatabaseObject>();
    private final Thread thread;
    private DatabaseObject first;
    private volatile RuntimeException error;

    BulkBatch(final OpContext context, final SchemaCreator2 operation, final DatabaseObject inputs) {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    context.execute(operation, inputs, BulkBatch.this);
                } catch (RuntimeException e) {
                    error = e;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void addResponse(OutputRow response) {
        if (first == null) {
            first = (DatabaseObject) response;
        }
        results.add((DatabaseObject) response);
    }

    /**
     * Waits up to the given milliseconds (0: until it ends) and tells whether the run has ended.
     * An error of the run is thrown here.
     */
    public boolean waitFor(int millis) throws ApiException {
        try {
            thread.join(millis);
        } catch (InterruptedException e) {
            throw new ApiException("BulkBatch", "Interrupted while waiting for the batch.", e);
        }
        if (error != null) {
            throw error;
        }
        return !thread.isAlive();
    }

    /**
     * The first row the run committed, or null.
     */
    public synchronized DatabaseObject getResult() {
        return first;
    }

    /**
     * Waits up to the given milliseconds for a row and tells whether one is ready to take.
     */
    public boolean poll(int millis) throws ApiException {
        if (results.isEmpty() && !waitFor(millis)) {
            return false;
        }
        return !results.isEmpty();
    }

    public DatabaseObject takeResult() {
        return results.poll();
    }

    public boolean hasMore() {
        return !results.isEmpty() || thread.isAlive();
    }

    public void close() {
        thread.interrupt();
        results.clear();
    }
}
