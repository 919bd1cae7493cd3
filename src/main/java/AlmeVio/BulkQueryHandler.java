package AlmeVio;

/**
 * Marker type for handlers of bulk query results.
 */
public interface BulkQueryHandler extends ResultHandler {
    /**
     * The events of the text parser (LineWriter) that reads a JSON or XML answer: a handler
     * overrides those it needs. Text arrives through onText, which hands it to onValue.
     */
    default void onStartDocument() {
    }

    default void onEndDocument() {
    }

    default void onStartElement(String name) {
    }

    default void onEndElement(String name) {
    }

    default void onText(String text) {
        onValue(text);
    }

    default void onValue(String value) {
    }

    default void onCdata(String text) {
    }

    default void onComment(String text) {
    }

    default void onEntityRef(String name) {
    }

    default void warn(int code, String source, String message) {
    }

}
