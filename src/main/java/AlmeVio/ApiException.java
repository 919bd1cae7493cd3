package AlmeVio;

import java.text.MessageFormat;

/**
 * The driver's checked error: a code (an error class such as "QueryException", or a number as text)
 * and a message. A message built from a template has its {0}, {1} ... placeholders filled in.
 * It is unchecked: code that declares ApiException and code that declares its subclass
 * ConnectorException call each other both ways.
 */
public class ApiException extends RuntimeException {
    private String code;

    public ApiException(Object code, Object message) {
        super(message == null ? null : message.toString());
        this.code = code == null ? null : code.toString();
    }

    public ApiException(Object code, Object message, Exception cause) {
        super(message == null ? null : message.toString(), cause);
        this.code = code == null ? null : code.toString();
    }

    public ApiException(String code, String template, Object... args) {
        this(code, args.length == 0 || template == null ? template : MessageFormat.format(template.replace("'", "''"), args));
    }

    public String getCode() {
        return code;
    }
}
