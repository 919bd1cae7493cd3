package AlmeVio;

/**
 * A service that reads the answers of its asynchronous exchanges, handed to it through the
 * ServiceProxy that WrapperFactory makes for it.
 */
public interface BaseService {

  void processResponse(byte[] data, String messageType, String contentType, String encoding, boolean[] done);

  void handleUrl(String url);

  void handleError(CodedException ex, Object callback, Object context);
}
