package AlmeVio;

/**
 * Reads the XML answers of the Bulk API (jobInfo, batchInfo, result-list): load keeps a document
 * that setXPath moves in and the getters read, and parse hands a document's elements to the
 * handler, each element's text through setText just before its endElement.
 */
public class BatchStatusReader extends XmlReader {
    /**
     * Takes the elements of a document that BatchStatusReader.parse reads.
     */
    public interface Handler {
        void onStartDocument(String encoding);

        void onEndDocument(String encoding);

        void onWarning(int code, String message);

        void onNamespaceStart(String prefix, String[] uris);

        void onComment(String text);

        void onProcessingInstruction(String text);

        void onIgnorableWhitespace(String text);

        void onAttributeValue(String name, String value);

        void onAttributeEnd(String name, String encoding);

        void setText(String text);

        void startElement(String name, String localName, String namespace, boolean hasAttributes);

        void endElement(String name, String localName, String namespace, boolean hasChildren);
    }

    private final Handler handler;
    private boolean lenient;
    private boolean found;

    /**
     * The handler takes what parse reads (none: only load is used); the owner is the object the
     * reader works for.
     */
    public BatchStatusReader(Handler handler, Object owner) {
        this.handler = handler;
    }

    /**
     * Text that is not XML then loads as an empty document instead of failing.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setValidate(boolean validate) {
        setValidating(validate);
    }

    public void load(String xml) throws ConnectorException {
        found = false;
        try {
            setInput(xml);
            found = true;
        } catch (ConnectorException e) {
            if (!lenient) {
                throw e;
            }
            reset();
        }
    }

    public void setXPath(String path) {
        found = goTo(path);
    }

    /**
     * The text at the current path; null when the path was not found.
     */
    public String getText() {
        return found ? getValue() : null;
    }

    public String getElementName() {
        return found ? getName() : null;
    }

    public int getChildCount() {
        return found ? countChildren() : 0;
    }

    public void parse(Object xml) throws ConnectorException {
        parse((String) xml);
    }

    @Override
    public void parse(String xml) throws ConnectorException {
        final StringBuilder text = new StringBuilder();
        setContentHandler(new ContentHandler() {
            public void startElement(String localName, String name, String fullName, boolean excluded) {
                text.setLength(0);
                handler.startElement(name, localName, null, false);
            }

            public void endElement(String localName, String name, String fullName, boolean excluded) {
                handler.setText(text.toString());
                text.setLength(0);
                handler.endElement(name, localName, null, false);
            }

            public void characters(char[] data) {
                text.append(data);
            }
        });
        handler.onStartDocument("UTF-8");
        super.parse(xml);
        handler.onEndDocument("UTF-8");
    }
}
