package AlmeVio;

/**
 * A ServiceProxy made for a service: it keeps the service and the caller's callback object, which
 * its subclasses hand on with each call.
 */
public abstract class RemoteCallbackBase implements ServiceProxy {

  protected final BaseService service;
  protected final Object callback;

  public RemoteCallbackBase(BaseService service, Object callback) {
    this.service = service;
    this.callback = callback;
  }
}
