package AlmeVio;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns an XML response into rows. Bindings map element paths ("/soapenv:Envelope/.../name") to
 * column names; each element at a record path starts a row, and bound values found outside any
 * record go into every row (or make one row when there is no record). Paths are compared by
 * their local names, ignoring case. With child columns on, every child element of a record is a
 * column of its local name, and the children of a nested element are columns "parent_child"; a
 * repeated element gives a multi-valued column. The rows are kept, or handed one by one to a
 * listener as the current row of the operation's context.
 */
public class XmlRecordParser {
    private final InputRecord record;
    private String contentType = "text/xml";
    private Hashtable<String, String> bindings = new Hashtable<String, String>();
    private List<String> recordPaths = new Vector<String>();
    private boolean childColumns;
    private boolean strict = true;
    private ConnectorContract listener;
    private final ArrayList<OutputRow> rows = new ArrayList<OutputRow>();

    public XmlRecordParser(InputRecord record) {
        this.record = record;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBindings(Hashtable binds, ArrayList paths, boolean childColumns) {
        bindings = new Hashtable<String, String>();
        if (binds != null) {
            for (Object path : binds.keySet()) {
                bindings.put(localPath((String) path), (String) binds.get(path));
            }
        }
        recordPaths = new Vector<String>();
        for (Object path : paths) {
            recordPaths.add(localPath((String) path));
        }
        this.childColumns = childColumns;
    }

    /**
     * When strict (the default), a SOAP fault in the response is raised as an ApiException.
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setListener(ConnectorContract listener) {
        this.listener = listener;
    }

    public ArrayList<OutputRow> getRows() {
        return rows;
    }

    public void parseRecords(String xml, Hashtable binds, String recordPath, boolean childColumns) throws ApiException {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(recordPath);
        setBindings(binds, paths, childColumns);
        parse(xml);
    }

    public void parse(String xml) throws ApiException {
        if (contentType != null && contentType.toLowerCase().indexOf("xml") < 0) {
            throw new ApiException("XmlRecordParser", "The content type " + contentType + " is not XML.");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new ApiException("XmlRecordParser", "The response is not well-formed XML: " + e.getMessage());
        }
        DatabaseObject shared = new DatabaseObject();
        List<DatabaseObject> found = new Vector<DatabaseObject>();
        walk(root, "", shared, null, found);
        if (found.isEmpty() && shared.getFieldNames().length > 0) {
            found.add(new DatabaseObject());
        }
        for (DatabaseObject row : found) {
            for (String name : shared.getFieldNames()) {
                if (row.getCount(name) == 0) {
                    row.setAttribute(name, values(shared, name));
                }
            }
            if (listener == null) {
                rows.add(row);
            } else {
                ((RequestContext) record).setCurrentRow(row);
                listener.collectRowErrors(record);
            }
        }
    }

    private void walk(Element element, String parent, DatabaseObject shared, DatabaseObject row, List<DatabaseObject> found)
            throws ApiException {
        String path = parent + "/" + localName(element).toLowerCase();
        if (strict && path.endsWith("/body/fault")) {
            throw new ApiException(text(element, "faultcode"), text(element, "faultstring"));
        }
        if (recordPaths.contains(path)) {
            row = new DatabaseObject();
            found.add(row);
            if (childColumns) {
                columns(element, "", row);
            }
        }
        boolean leaf = true;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                walk((Element) n, path, shared, row, found);
            }
        }
        String column = bindings.get(path);
        if (leaf && column != null) {
            add(row != null ? row : shared, column, element.getTextContent());
        }
    }

    private static void columns(Element element, String prefix, DatabaseObject row) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            boolean nested = false;
            for (Node c = n.getFirstChild(); c != null && !nested; c = c.getNextSibling()) {
                nested = c instanceof Element;
            }
            if (nested) {
                columns((Element) n, prefix + localName(n) + "_", row);
            } else {
                add(row, prefix + localName(n), n.getTextContent());
            }
        }
    }

    private static String text(Element element, String child) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName(n).equalsIgnoreCase(child)) {
                return n.getTextContent();
            }
        }
        return null;
    }

    /**
     * Adds a value to a column, after the values it holds.
     */
    private static void add(DatabaseObject row, String name, String value) {
        Vector<String> list = values(row, name);
        list.add(value);
        row.setAttribute(name, list.size() == 1 ? value : list);
    }

    private static Vector<String> values(DatabaseObject row, String name) {
        Vector<String> list = new Vector<String>();
        for (int i = 0; i < row.getCount(name); i++) {
            list.add(row.getValue(name, i));
        }
        return list;
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String localPath(String path) {
        StringBuilder local = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                local.append('/').append(part.substring(part.indexOf(':') + 1).toLowerCase());
            }
        }
        return local.toString();
    }
}
