package AlmeVio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The pool manager's timer: a daemon thread that has the pools close their idle connections.
 */
public class TimerConfig extends Timer {

  public TimerConfig() {
    super("PoolManager", true);
  }

  /**
   * Runs PoolManager.evictIdle after delay milliseconds, then every period milliseconds.
   */
  public void schedule(int delay, int period) {
    schedule(new TimerTask() {
      public void run() {
        PoolManager.getInstance().evictIdle();
      }
    }, (long) delay, (long) period);
  }
}
