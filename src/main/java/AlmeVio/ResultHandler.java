package AlmeVio;

/**
 * Told of the problems met while results are read that do not stop the reading.
 */
public interface ResultHandler {
    void warn(int code, String source, String message);
}
