package AlmeVio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An operation run in the background on its own row of inputs. The rows it commits are queued
 * for the caller, who waits for the run to end or takes the rows as they come.
 */
public class BulkBatch implements ResultListener {
    /**
     * The rows that make a page (at least 1); hasNextPage waits for that many.
     */
    private volatile int pageSize = 1;

    public void setInterval(int rows) {
        pageSize = Math.max(1, rows);
    }

    public void setThreadCount(int count) {
        setConcurrency(count);
    }

    /**
     * Waits until a page of rows is queued or the runs have ended, and tells whether a row is
     * queued to take. An error of the run, or its timeout, is thrown here.
     */
    public boolean hasNextPage() throws ApiException {
        while (results.size() < pageSize && !waitFor(50)) {
        }
        return !results.isEmpty();
    }

    private final LinkedBlockingQueue<DatabaseObject> results = new LinkedBlockingQueue<DatabaseObject>();
    private final Thread thread;
    private DatabaseObject first;
    private volatile RuntimeException error;
    private final Runnable runner;
    private final java.util.Vector<Thread> more = new java.util.Vector<Thread>();
    private volatile int retries;
    private volatile boolean stopped;
    private long deadline;

    BulkBatch(final OpContext context, final SchemaCreator2 operation, final DatabaseObject inputs) {
        runner = new Runnable() {
            public void run() {
                // A failed run starts again while retries are left, unless the batch was stopped.
                for (int tries = 0; ; tries++) {
                    try {
                        context.execute(operation, inputs, BulkBatch.this);
                        return;
                    } catch (RuntimeException e) {
                        if (stopped || tries >= retries) {
                            error = e;
                            return;
                        }
                    }
                }
            }
        };
        thread = new Thread(runner);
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
        // Waiting until the end stops at the timeout, when one is set.
        long wait = millis == 0 && deadline > 0 ? Math.max(1, deadline - System.currentTimeMillis()) : millis;
        try {
            thread.join(wait);
            for (Thread t : more) {
                t.join(wait);
            }
        } catch (InterruptedException e) {
            throw new ApiException("BulkBatch", "Interrupted while waiting for the batch.", e);
        }
        check();
        return !isRunning();
    }

    /**
     * Throws the error of a run, or a timeout error (after stopping the runs) when the time set by
     * setTimeout has passed.
     */
    private void check() throws ApiException {
        if (error != null) {
            throw error;
        }
        if (deadline > 0 && isRunning() && System.currentTimeMillis() > deadline) {
            stop();
            throw new ApiException("BulkBatch", "The batch did not end within its timeout.");
        }
    }

    private boolean isRunning() {
        for (Thread t : more) {
            if (t.isAlive()) {
                return true;
            }
        }
        return thread.isAlive();
    }

    /**
     * How often a failed run of the operation is started again.
     */
    public void setRetries(int count) {
        retries = count;
    }

    /**
     * The seconds the runs may take (0: no limit); past them waitFor and poll stop the runs and
     * fail.
     */
    public void setTimeout(int seconds) {
        deadline = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    /**
     * How many runs of the operation go on at once, all committing here; the batch starts with
     * one, so a higher count starts the others.
     */
    public synchronized void setConcurrency(int count) {
        while (more.size() + 1 < count) {
            Thread t = new Thread(runner);
            t.setDaemon(true);
            more.add(t);
            t.start();
        }
    }

    public void stop() {
        close();
    }

    /**
     * The first row the run committed, or null.
     */
    public synchronized DatabaseObject getResult() {
        return first;
    }

    /**
     * Waits up to the given milliseconds (0: not at all) for the run to end and tells whether a row
     * is ready to take. An error of the run is thrown here.
     */
    public boolean poll(int millis) throws ApiException {
        if (results.isEmpty() && millis > 0) {
            waitFor(millis);
        } else {
            check();
        }
        return !results.isEmpty();
    }

    public DatabaseObject takeResult() {
        return results.poll();
    }

    public boolean hasMore() {
        return !results.isEmpty() || isRunning();
    }

    public void close() {
        stopped = true;
        thread.interrupt();
        for (Thread t : more) {
            t.interrupt();
        }
        results.clear();
    }
}
