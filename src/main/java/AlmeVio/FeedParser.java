package AlmeVio;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an RSS or Atom feed fed to it in parts: once it is asked for its error, each item (RSS
 * item, Atom entry) becomes a row of the context with a column for each child element's text.
 * A feed that is not well-formed XML gives the error code "rsb:feed" and the parser's message.
 */
class FeedParser {
    private final RequestContext context;
    private final StringBuilder text = new StringBuilder();
    private boolean parsed;
    private String errorCode;
    private String errorMessage;

    public FeedParser(RequestContext context) {
        this.context = context;
    }

    public void feed(String part) {
        text.append(part);
    }

    public String getErrorCode() {
        parse();
        return errorCode;
    }

    public String getErrorMessage() {
        parse();
        return errorMessage;
    }

    private void parse() {
        if (parsed) {
            return;
        }
        parsed = true;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString()))).getDocumentElement();
            NodeList items = root.getElementsByTagNameNS("*", "feed".equals(root.getLocalName()) ? "entry" : "item");
            for (int i = 0; i < items.getLength(); i++) {
                for (Node field = items.item(i).getFirstChild(); field != null; field = field.getNextSibling()) {
                    if (field instanceof Element) {
                        context.getCurrentRow().set(field.getLocalName(), field.getTextContent().trim());
                    }
                }
                context.acceptRow();
            }
        } catch (Exception e) {
            errorCode = "rsb:feed";
            errorMessage = CodedException.describe(e);
        }
    }
}
