package AlmeVio;

/**
 * An ApiException raised by one module of the driver; its code is the module's name.
 */
public class ModuleException extends ApiException {
    public ModuleException(String module, String message, Throwable cause) {
        super(module, message);
        initCause(cause);
    }
}
