package AlmeVio;

/**
 * Something held between calls that must be released when it is no longer needed.
 */
public interface Cleanable {
  void cleanup() throws Exception;
}
