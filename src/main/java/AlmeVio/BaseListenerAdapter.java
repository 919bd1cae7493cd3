package AlmeVio;

/**
 * Base of the notification adapters: notifications go on to the target while the adapter is active.
 */
abstract class BaseListenerAdapter implements NotificationListener {
  protected final RequestContext request;

  /* where notifications are published; none until one is set */
  protected EventTarget target;

  public BaseListenerAdapter(RequestContext request) {
    this.request = request;
  }

  protected abstract boolean isActive();
}
