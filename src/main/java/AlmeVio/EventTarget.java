package AlmeVio;

/**
 * Where an event adapter sends on what it receives: a source, a flag, a counter and two texts.
 */
public interface EventTarget {
  void fire(String source, boolean flag, long counter, String text, String detail);

  default void publish(String source, boolean flag, long counter, String text, String detail) {
    fire(source, flag, counter, text, detail);
  }
}
