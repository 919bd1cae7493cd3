package AlmeVio;

/**
 * Receives the events of a document that XmlReader.parse reads. Text arrives through characters
 * as decoded characters; the handler passes it to XmlReader.appendChars, which hands it back
 * to appendText in XML form (PlatformUtils.decodeText turns it into plain text). The members
 * without a body are events the handlers may take or leave. ErrorHandler is another name for it.
 */
public interface ContentHandler {
    /**
     * Further events a handler may take or leave (RetrieveCommand names them).
     */
    default void onWhitespace(String text) {
    }

    default void onParseError(int level, String message) {
    }

    default void onDoctype(String name, String[] ids) {
    }

    default void onPrefixEnd(String prefix, String uri) {
    }

    void startElement(String localName, String name, String fullName, boolean excluded);

    void endElement(String localName, String name, String fullName, boolean excluded);

    void characters(char[] data) throws Exception;

    default void characters(char[] data, int start, int length) throws Exception {
        characters(java.util.Arrays.copyOfRange(data, start, start + length));
    }

    default void charactersInRange(char[] data, int start, int length) throws Exception {
        characters(data, start, length);
    }

    default void appendText(String text) {
        onText(text);
    }

    default void onText(String text) {
    }

    /**
     * The end of the document; flushRows follows it.
     */
    default void endDocument() throws Exception {
    }

    /**
     * Commits the rows gathered from the document.
     */
    default void flushRows() throws ApiException {
    }

    default void reset() {
    }

    default void skip(String content) throws ApiException {
    }

    default void onProcessingInstruction(String instruction) {
    }

    default void onWarning(String message) throws ApiException {
    }

    default void onError(int level, String message) {
    }

    default void onComment(String comment) {
    }

    default void onCdataStart(String data) {
    }

    default void onCdataEnd(String data) {
    }

    default void onCdataSection(String data) {
    }

    default void onDoctype(String doctype) {
    }

    default void onDeclaration(String name, String value) {
    }

    default void onAttributeList(String name, String[] attributes) {
    }

    default void onEntity(String entity) {
    }

    default void onEntityRef(String entity) {
    }

    default void onUnparsedEntity(String name, String text) {
    }

    default void onNotation(String name, String data) {
    }

    default void onNotation(String name, String[] data) {
    }

    default void onPrefixStart(String prefix, String uri) {
    }

    default void onStatus(int code, String message) {
    }
}
