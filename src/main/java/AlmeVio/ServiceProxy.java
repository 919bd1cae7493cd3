package AlmeVio;

/**
 * The callbacks of an asynchronous HTTP exchange: the answer whole or in chunks, the URL it was
 * sent to and the error that ended it.
 */
public interface ServiceProxy {

  void onResponse(byte[] data, String messageType, String contentType, String encoding, boolean[] done);

  void onResponseChunk(byte[] data, String messageType, String contentType, String encoding, boolean[] done);

  void onUrl(String url);

  void onError(CodedException ex, Object callback, Object context);
}
