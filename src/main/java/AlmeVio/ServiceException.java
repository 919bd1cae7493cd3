package AlmeVio;

/**
 * An ApiException for a call to a service API (such as the report API) that the caller's inputs
 * do not allow; its code is "ServiceException".
 */
public class ServiceException extends ApiException {
    public ServiceException(String message) {
        super("ServiceException", message);
    }
}
