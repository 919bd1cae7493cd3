package AlmeVio;

/**
 * Another name for ContentHandler, under which the SOAP answer handlers are also reached. A
 * handler given to SoapClient.setResponseHandler is told the call (setSource), and complete then
 * sends it and reads its answer in; a handler given no call has nothing to complete.
 */
public interface ErrorHandler extends ContentHandler {
    default void setSource(SoapClient source) {
    }

    default void complete() throws ApiException {
    }
}
