package AlmeVio;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML two ways. As a pull reader, setInput keeps a document in which goTo moves to a path
 * such as "/Envelope/Body/queryResponse/result/records[2]" or "/batchInfoList/[1]" (a step names a
 * child, a "[n]" step is the n-th child element, a step without a prefix matches any prefix), and
 * the getters read the element there. As a push reader, parse hands a document's events to the
 * content handler.
 */
public class XmlReader {
    private Document document;
    private Node current;
    private ContentHandler handler;
    private boolean namespaceAware;
    private boolean validating;
    private final Hashtable<String, String> options = new Hashtable<String, String>();
    private final Vector<String> warnings = new Vector<String>();
    private Attributes attributes;

    /**
     * Reads a whole document; its root is then the current place.
     */
    public void setInput(String xml) throws ConnectorException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            current = document;
        } catch (Exception e) {
            throw new ConnectorException("XmlException", "The text is not a valid XML document: " + e.getMessage(), e);
        }
    }

    /**
     * Moves to the element at an absolute path; returns false, staying where it was, when there
     * is none.
     */
    public boolean goTo(String path) {
        Node node = document;
        for (String step : path.split("/")) {
            if (node == null || step.length() == 0) {
                continue;
            }
            int bracket = step.indexOf('[');
            String name = bracket < 0 ? step : step.substring(0, bracket);
            int wanted = bracket < 0 ? 1 : Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
            Node found = null;
            for (Node child = node.getFirstChild(); child != null && found == null; child = child.getNextSibling()) {
                if (child instanceof Element && (name.length() == 0 || name.equals(name.indexOf(':') < 0 ? localName(child) : child.getNodeName())) && --wanted == 0) {
                    found = child;
                }
            }
            node = found;
        }
        if (node == null) {
            return false;
        }
        current = node;
        return true;
    }

    public int countChildren() {
        int count = 0;
        for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                count++;
            }
        }
        return count;
    }

    /**
     * The name of the current element without its prefix.
     */
    public String getName() {
        return localName(current);
    }

    /**
     * The text of the current element; null when it is marked xsi:nil.
     */
    public String getValue() {
        if (current instanceof Element && "true".equals(nilOf((Element) current))) {
            return null;
        }
        return current.getTextContent();
    }

    /**
     * The names of the current element and its parents, as "/batchInfoList/batchInfo".
     */
    public String getPath() {
        String path = "";
        for (Node node = current; node instanceof Element; node = node.getParentNode()) {
            path = "/" + localName(node) + path;
        }
        return path;
    }

    public void setContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public void setHandler(ContentHandler handler) {
        setContentHandler(handler);
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public void setValidate(boolean validate) {
        setValidating(validate);
    }

    /**
     * Sets an option given as "name=value". CacheContent=false stops parse from also keeping the
     * document for goTo.
     */
    public void setOption(String option) {
        int eq = option.indexOf('=');
        options.put(eq < 0 ? option : option.substring(0, eq), eq < 0 ? "true" : option.substring(eq + 1));
    }

    /**
     * Reads a whole document and hands its elements and text to the content handler, then calls
     * its endDocument and flushRows.
     */
    public void parse(String xml) throws ConnectorException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setValidating(validating);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                public void startElement(String uri, String local, String qName, Attributes atts) {
                    attributes = atts;
                    handler.startElement(localName(qName), qName, qName, false);
                }

                public void endElement(String uri, String local, String qName) {
                    handler.endElement(localName(qName), qName, qName, false);
                }

                public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
                    try {
                        handler.characters(Arrays.copyOfRange(ch, start, start + length));
                    } catch (Exception e) {
                        throw new org.xml.sax.SAXException(e);
                    }
                }

                public void processingInstruction(String target, String data) {
                    handler.onProcessingInstruction(target + " " + data);
                }

                public void warning(SAXParseException e) {
                    handler.onWarning(e.getMessage());
                }

                public void error(SAXParseException e) {
                    handler.onError(1, e.getMessage());
                }
            });
            handler.endDocument();
            handler.flushRows();
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            Throwable cause = e.getCause() instanceof ApiException ? e.getCause() : e;
            if (cause instanceof ApiException) {
                throw (ApiException) cause;
            }
            throw new ConnectorException("XmlException", "Unable to read the XML document: " + e.getMessage(), e);
        }
        if (!"false".equalsIgnoreCase(options.get("CacheContent"))) {
            setInput(xml);
        }
    }

    /**
     * Parses the document in the file (UTF-8, a byte order mark left out) as parse does.
     */
    public void parseFile(String path) throws ConnectorException {
        try {
            parse(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8).replaceFirst("^\uFEFF", ""));
        } catch (java.io.IOException e) {
            throw new ConnectorException("FileException", "Unable to read " + path + ": " + e.getMessage(), e);
        }
    }

    public int getAttributeCount() {
        return attributes == null ? 0 : attributes.getLength();
    }

    /**
     * The name, without its prefix, of an attribute of the element being started.
     */
    public String getAttributeName(int index) {
        return localName(attributes.getQName(index));
    }

    public String getAttributeValue(int index) {
        return attributes.getValue(index);
    }

    /**
     * Hands text that a handler received through characters back to its appendText, in XML form.
     */
    public void appendChars(char[] data, int start, int length) {
        handler.appendText(PlatformUtils.escapeXml(new String(data, start, length)));
    }

    public void recordWarning(String message) {
        warnings.add(message);
    }

    /**
     * Ends the reading of a document: the attributes of its last element are let go.
     */
    public void finish() {
        attributes = null;
    }

    public void reset() {
        document = null;
        current = null;
        attributes = null;
        warnings.clear();
    }

    private static String nilOf(Element element) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            if (localName(attribute.getNodeName()).equals("nil")) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    private static String localName(Node node) {
        return localName(node.getNodeName());
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
