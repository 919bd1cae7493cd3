package AlmeVio;

/**
 * Receives events with their source, context and identifier; a simple event carries no payload.
 */
public interface EventListener {
  void onEvent(String source, String context, String identifier, int tag, String var, long counter, String message);

  void onSimpleEvent(String source, String context, String identifier, int tag);
}
