package AlmeVio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The results of a bulk query job waiting to be downloaded, each as "batchid|resultid|url". The
 * download workers take them until the queue is shut down and empty.
 */
public class ResultQueue {
    private final LinkedBlockingQueue<String> items = new LinkedBlockingQueue<String>();
    private volatile boolean shutdown;

    public void enqueue(String item) {
        items.add(item);
    }

    public void shutdown() {
        shutdown = true;
    }

    /**
     * Waits for the next item; null once the queue is shut down and empty.
     */
    String take() throws InterruptedException {
        while (true) {
            String item = items.poll(100, TimeUnit.MILLISECONDS);
            if (item != null || shutdown) {
                return item;
            }
        }
    }
}
