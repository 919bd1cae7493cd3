package AlmeVio;

/**
 * A DecodeException carried as an unchecked exception, with its code.
 */
public class CodecRuntimeException extends RuntimeException {
    private final int code;

    public CodecRuntimeException(DecodeException cause) {
        super(cause.getMessage(), cause);
        code = cause.getCode();
    }

    public int getCode() {
        return code;
    }
}
