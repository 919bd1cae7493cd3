package AlmeVio;

class ListenerBridge extends BaseEventListener implements EventListener {
  /* the runtime state whose flags gate the events */
  private RuntimeState listener;

  /**
   * Creates a new listener bridge with given request context.
   */
  public ListenerBridge(RequestContext request) {
    super(request);
  }

  /**
   * Sets the runtime state.
   */
  public void setListener(RuntimeState listener) {
    this.listener = listener;
  }

  /**
   * Returns whether the runtime state is set and not closed.
   */
  @Override
  protected boolean isActive() {
    // Events count as active only while a runtime state is set and not closed.
    return listener != null && !listener.isClosed();
  }

  /**
   * Forwards the event to the delegate unless suppressed.
   */
  @Override
  public void onEvent(String cidp, String cidc, String identifier, int tag,
    String var, long counter, String message) {
    // listener is dereferenced without a null check, so setListener must be called before events
    // arrive whenever a delegate is present.
    if (delegate != null && !listener.suppressed) {
      // Tag 1 becomes the true flag; any other tag is sent as false.
      delegate.fire(cidp, tag == 1, counter, "", "");
    }
  }

  /**
   * Forwards the simple event to the delegate unless suppressed.
   */
  @Override
  public void onSimpleEvent(String cidp, String cidc, String identifier,
    int tag) {
    if (delegate != null && !listener.suppressed) {
      // A simple event is always sent with the true flag and a zero counter.
      delegate.fire(cidp, true, 0L, "", "");
    }
  }
}
