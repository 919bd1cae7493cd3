package AlmeVio;

/**
 * Base of the event adapters: events go on to the delegate while the adapter is active.
 */
abstract class BaseEventListener implements EventListener {
  protected final RequestContext request;

  /* where events are sent; none until one is set */
  protected EventTarget delegate;

  public BaseEventListener(RequestContext request) {
    this.request = request;
  }

  protected abstract boolean isActive();
}
