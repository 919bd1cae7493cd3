package AlmeVio;

import java.util.Timer;

/**
 * The daemon timer that runs an AbstractConnection's cache-expiry task.
 */
public class CleanupTimer extends Timer {

  public CleanupTimer() {
    super("CacheCleanup", true);
  }

  public void stop() {
    cancel();
  }
}
