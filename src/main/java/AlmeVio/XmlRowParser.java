package AlmeVio;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a buffered XML response into rows. Element paths have their prefixes stripped
 * ("/Envelope/Body/..."); the column map names the column each path's text goes to. Every element
 * at a repeat path gives one row; values outside the repeat paths go on every row (or on the one
 * row of a response with no repeated element). Each row is made the context's current row and
 * handed to the handler's collectRowErrors, then all rows to its handleRecords.
 */
public class XmlRowParser extends DefaultHandler {
    private final RequestContext context;
    private ActionHandler handler;
    private Hashtable<String, String> columns = new Hashtable<String, String>();
    private ArrayList<String> repeatPaths = new ArrayList<String>();
    private final DatabaseObject outside = new DatabaseObject();
    private final ArrayList<DatabaseObject> records = new ArrayList<DatabaseObject>();
    private DatabaseObject record;
    private String recordPath;
    private String path = "";
    private StringBuilder text = new StringBuilder();

    public XmlRowParser(RequestContext context) {
        this.context = context;
    }

    public void setRowHandler(ActionHandler handler) {
        this.handler = handler;
    }

    public void setColumnMap(Hashtable<String, String> columns) {
        this.columns = columns;
    }

    public void setRepeatPaths(ArrayList<String> repeatPaths) {
        this.repeatPaths = repeatPaths;
    }

    public void parse(String xml) throws ApiException {
        // a SOAP fault is raised, as HttpRequest.parseResponse does
        ConnectorException fault = HttpRequest.soapFault(xml);
        if (fault != null) {
            throw fault;
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            throw new ApiException("XmlException", "The response could not be parsed: " + e.getMessage(), e);
        }
        if (records.isEmpty() && outside.getFieldNames().length > 0) {
            records.add(new DatabaseObject());
        }
        ArrayList<OutputRow> rows = new ArrayList<OutputRow>();
        for (DatabaseObject row : records) {
            for (String name : outside.getFieldNames()) {
                row.putValue(name, outside.getValue(name));
            }
            rows.add(row);
            context.setCurrentRow(row);
            if (handler != null) {
                handler.collectRowErrors(context);
            }
        }
        if (handler != null) {
            handler.handleRecords(rows);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        path += "/" + qName.substring(qName.indexOf(':') + 1);
        text.setLength(0);
        if (record == null && (repeatPaths.contains(path) || repeatPaths.contains(path + "/"))) {
            record = new DatabaseObject();
            recordPath = path;
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        String column = columns.get(path);
        if (column == null) {
            column = columns.get(path + "/");
        }
        if (column != null) {
            (record != null ? record : outside).putValue(column, text.toString());
        }
        text.setLength(0);
        if (path.equals(recordPath)) {
            records.add(record);
            record = null;
            recordPath = null;
        }
        path = path.substring(0, path.lastIndexOf('/'));
    }
}
