package AlmeVio;

/**
 * An error raised while a table or procedure script runs. The code names the script element
 * that failed, such as "rsb:call".
 */
public class ScriptException extends ApiException {
    public ScriptException(String element, String message) {
        super(element, message, (Exception) null);
    }

    public ScriptException(String element, String message, Exception cause) {
        super(element, message, cause);
    }
}
