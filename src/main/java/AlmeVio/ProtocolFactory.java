package AlmeVio;

/**
 * Makes the protocol handler of a product and protocol name; null when it knows no such protocol.
 */
public interface ProtocolFactory {

  ProtocolHandler create(String productName, String protocolName, EventRelay listener) throws ApiException;
}
