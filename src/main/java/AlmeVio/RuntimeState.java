package AlmeVio;

/**
 * The state of a running component as its listeners see it: whether events are suppressed, and
 * whether it is closed.
 */
class RuntimeState {
  public boolean suppressed;

  private boolean closed;

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    closed = true;
  }
}
