package AlmeVio;

/**
 * A failure told by its code and the arguments of the code's message: a required value that is
 * missing, named by the arguments.
 */
public class ErrorCodeException extends ApiException {
    public ErrorCodeException(String code, String[] args) {
        super(code, "The attribute {0} is required.", (Object[]) args);
    }
}
