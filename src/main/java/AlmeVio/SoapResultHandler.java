/*
 * Turns a SOAP response, fed through skip or the characters overloads, into row vectors.
 * startElement and endElement keep a slash path of open elements. Each element under the record
 * path becomes a column of the current row, at a position from one table shared by all rows, and
 * closed records are buffered as rows. In mapped mode a stack of typed frames prefixes column
 * names with record types, and related record lists become separate rows that inherit the parent's
 * values. Paging and limit data from the envelope are captured along the way, and flushRows hands
 * the buffered rows, with a renamed column table, to the InputRecord.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class SoapResultHandler implements ContentHandler, ErrorHandler {
    /**
     * Client whose send() produces the response; it must be set before complete() is called.
     */
    private SoapClient source;

    public void setSource(SoapClient source) { this.source = source; }

    /**
     * Sends the SOAP call that setSource gave; its answer streams in through skip.
     */
    public void complete() throws ApiException { source.send(); }

    /**
     * Supplies the query context and page provider and receives each flushed row.
     */
    private InputRecord connection;
    /**
     * Parser that calls back into this handler; the constructor sets it to ignore namespaces and
     * skip validation.
     */
    private XmlReader xmlParser;
    
    /**
     * Slash path of the element that delimits one record, stored without a trailing slash. It must
     * be set before elements are parsed, because startElement searches the current path for it.
     */
    private String recordPath;
    /**
     * Local names of the open elements joined by slashes, e.g. /Envelope/Body/queryResponse.
     */
    private StringBuffer path;
    
    private Vector row;
    private Vector nestedRow;
    private String columnName;
    private String mappingSpec;
    private StringBuffer text;
    private boolean inText;
    /**
     * Maps a column name to its position and is shared by every row, so a column lands at the same
     * index in each row. Positions are handed out from nextIndex in the order names are first
     * seen.
     */
    private HashMap columnIndex;
    /**
     * Output of mapKeys; it is reused across calls, so renamed keys accumulate.
     */
    private HashMap resultMap;
    private int nextIndex;
    /**
     * Frames for the record and related-record elements open in mapped mode; the top frame
     * supplies the type prefix for column names.
     */
    private Stack recordStack;
    /**
     * Child rows collected for the current parent; when the record element closes, they replace
     * the parent row.
     */
    private Vector nestedRows;
    private Vector rows;
    private Hashtable<String, String> limitInfo;
    private String size;
    private String done;
    private String queryLocator;
    private ApiException error;
    private boolean mapped;
    /**
     * True inside a related-record list, where field values go to nestedRow instead of row.
     */
    private boolean inRecords;
    private Hashtable<String, String> fieldTypes;
    private boolean flat;
    private boolean nestedMode;
    /**
     * Set when a typed related record opens inside a row; it forces the parent row to be kept even
     * in nested mode.
     */
    private boolean rowClosed;
    private AbstractPagedResult pageProvider;
    
    private List<String> appendPaths;
    private List<String> xmlPaths;
    private ParseState state;
    private StringBuilder appendBuffer;
    /**
     * Column under which the append or XML value is stored: the current column name, or the
     * element's own name when there is none.
     */
    private String pathKey;
    private XmlValueBuilder xmlValue;
    /**
     * Lets startElement skip beginField when no append or XML paths were added.
     */
    private boolean hasPaths;
    
    private LogWriter errorListener;
    
    public SoapResultHandler(InputRecord connection) {
        this.recordPath = null;
        this.path = new StringBuffer();
        this.row = null;
        this.nestedRow = null;
        this.columnName = null;
        this.mappingSpec = null;
        this.text = new StringBuffer();
        this.inText = false;
        this.columnIndex = new HashMap();
        this.resultMap = new HashMap();
        this.nextIndex = -1;
        this.recordStack = null;
        this.nestedRows = null;
        this.rows = null;
        this.limitInfo = null;
        this.size = null;
        this.done = null;
        this.queryLocator = null;
        this.error = null;
        this.inRecords = false;
        this.flat = false;
        this.nestedMode = false;
        this.rowClosed = false;
        this.pageProvider = null;
        this.appendPaths = new ArrayList();
        this.xmlPaths = new ArrayList();
        this.state = ParseState.NONE;
        this.appendBuffer = new StringBuilder();
        this.xmlValue = null;
        this.hasPaths = false;
        
        this.connection = connection;
        this.xmlParser = new XmlReader();
        this.xmlParser.setContentHandler(this);
        this.xmlParser.setNamespaceAware(false);
        this.xmlParser.setValidating(false);
        this.xmlParser.setOption("CacheContent=false");
        this.xmlParser.setOption("CheckPendingException=false");
        // reset does the real initialisation: it sets nextIndex to 0 and fetches the page
        // provider, overwriting several values set above.
        this.reset();
    }
    
    public void setErrorListener(LogWriter listener) { this.errorListener = listener; }
    public String getRecordPath() { return this.recordPath; }
    public void setMappingSpec(String spec) { this.mappingSpec = spec; }
    public String getSize() { return this.size; }
    public String getDone() { return this.done; }
    public void setMapped(boolean value) { this.mapped = value; }
    public void setFlat(boolean value) { this.flat = value; }
    public void setNestedMode(boolean value) { this.nestedMode = value; }
    
    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
        // Only one trailing slash is dropped: "/a/records/" becomes "/a/records". A null argument
        // fails here.
        if (this.recordPath.endsWith("/")) {
            int length = this.recordPath.length();
            this.recordPath = this.recordPath.substring(0, length - 1);
        }
    }
    
    /**
     * Parses comma-separated name=type pairs into fieldTypes, keyed by the lowercased name. An
     * entry without '=' maps to an empty type, which pushRecord treats as no override. For
     * example, "Account=Acct,Owner" gives account→Acct and owner→"". A later reset discards these
     * entries.
     */
    public void setFieldTypes(String spec) {
        String[] entries = ConnectorUtils.split(spec, true, ",");
        int count = entries.length;
        int index = 0;
        while (index < count) {
            String entry = entries[index];
            String[] pair = ConnectorUtils.split(entry, true, "=");
            this.fieldTypes.put(pair[0].toLowerCase(), pair.length > 1? pair[1] : "");
            ++index;
        }
    }
    
    /**
     * Takes a semicolon-separated list of element names whose text is concatenated into one
     * column; any non-empty list turns on hasPaths.
     */
    public void addAppendPath(String paths) {
        addPaths(this.appendPaths, paths);
        if (!this.hasPaths && this.appendPaths.size() > 0) this.hasPaths = true;
    }
    
    /**
     * Works like addAppendPath, but matching elements collect each nested element's relative path
     * and text through XmlValueBuilder.
     */
    public void addXmlPath(String paths) {
        addPaths(this.xmlPaths, paths);
        if (!this.hasPaths && this.xmlPaths.size() > 0) this.hasPaths = true;
    }
    
    private static void addPaths(List<String> target, String paths) {
        String[] parts = ConnectorUtils.split(paths, true, ";");
        ConnectorUtils.addAll(target, parts);
    }
    
    private void beginField(String name) throws ConnectorException {
        // An append path wins when a name is in both lists; a name in neither list leaves the
        // state unchanged.
        if (this.appendPaths.contains(name)) {
            this.state = ParseState.APPEND_VALUE;
        } else {
            if (!this.xmlPaths.contains(name)) return;
            this.state = ParseState.XML;
        }
        this.pathKey = this.columnName != null? this.columnName : name;
        if (this.state == ParseState.APPEND_VALUE) {
            this.appendBuffer.setLength(0);
        } else {
            // One builder is created lazily and then reset for each later field.
            if (this.xmlValue == null) {
                this.xmlValue = new XmlValueBuilder();
                this.xmlValue.setNested(false);
            } else {
                this.xmlValue.reset();
            }
        }
    }
    
    private void flushText() throws ConnectorException {
        if (this.state == ParseState.XML) {
            String currentPath = this.path.toString();
            // Keeps the path from the first occurrence of pathKey onward. For example, path
            // /r/Body/b with key Body yields Body/b; if the key is absent, the text is dropped.
            int start = currentPath.indexOf(this.pathKey);
            if (start >= 0) {
                String relativePath = currentPath.substring(start);
                this.xmlValue.append(relativePath, this.text.toString());
            }
        } else {
            this.appendBuffer.append(this.text.toString());
        }
    }
    
    private void finishField() {
        String value = this.state == ParseState.APPEND_VALUE? this.appendBuffer.toString() : this.xmlValue.toString();
        // An empty result is stored as null rather than as an empty string, and the state returns
        // to NONE for the next field.
        this.putColumnValue(this.row, this.pathKey, value.length() == 0? null : value);
        this.state = ParseState.NONE;
        this.pathKey = null;
    }
    
    /**
     * Any failure to get or cast the query context counts as not being in query mode.
     */
    private boolean isQueryMode() {
        try {
            ResultContext context = (ResultContext)this.connection.getObject("query");
            return context.isQueryMode();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Pads the vector with nulls up to the index first. For example, with size 2 and index 4,
     * three nulls are added and then position 4 is set.
     */
    private void setRowValue(Vector target, Object value, int index) {
        int size = target.size();
        while (size <= index) {
            target.add((Object)null);
            ++size;
        }
        target.setElementAt(value, index);
    }
    
    private void putColumnValue(Vector target, String column, String value) {
        Object existing = this.columnIndex.get(column);
        Integer index;
        // The first sighting of a column claims the next free position.
        if (existing == null) {
            index = new Integer(this.nextIndex++);
            this.columnIndex.put(column, index);
        } else {
            index = (Integer)existing;
        }
        this.setRowValue(target, value, index);
    }
    
    private void addRow(Vector target) { this.rows.add(target); }
    
    /**
     * The spec is a list of semicolon-separated old=new pairs, e.g. "name=AccountName". A blank
     * spec gives no renames, so column names are only lowercased.
     */
    public HashMap parseMapping(String spec) {
        HashMap mapping = new HashMap();
        if (!ConnectorUtils.isBlank(spec)) {
            String[] entries = ConnectorUtils.split(spec, true, ";");
            int count = entries.length;
            int index = 0;
            while (index < count) {
                String entry = entries[index];
                String[] pair = ConnectorUtils.split(entry, true, "=");
                mapping.put(pair[0], pair[1]);
                ++index;
            }
        }
        return this.mapKeys(this.columnIndex, mapping);
    }
    
    private HashMap mapKeys(HashMap source, HashMap mapping) {
        // Mapping keys are compared with the lowercased column name, so they match only if written
        // in lower case. For example, column Name at index 0 with name=AccountName yields
        // AccountName→0.
        if (source == null) return null;
        Enumeration keys = ConnectorUtils.keys(source);
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = source.get(key);
            if (key instanceof String) {
                String lowerKey = ((String)key).toLowerCase();
                String mappedKey = "";
                if (mapping.containsKey(lowerKey)) {
                    mappedKey = mapping.get(lowerKey) + "";
                } else {
                    mappedKey = lowerKey;
                }
                this.resultMap.put(mappedKey, value);
            } else {
                this.resultMap.put(key, value);
            }
        }
        return this.resultMap;
    }
    
    @Override
    public void flushRows() throws ConnectorException {
        // Every buffered row is written to the connection's input row, with the same renamed
        // column map as parameters, and then flushed. The buffer is emptied afterwards, so each
        // row is delivered once.
        HashMap mapping = this.parseMapping(this.mappingSpec);
        int index = 0;
        while (index < this.rows.size()) {
            OutputRow outputRow = this.connection.getInputRow();
            outputRow.setReady(true);
            outputRow.setValues((Vector)this.rows.get(index));
            outputRow.setParams(mapping);
            this.connection.flush();
            ++index;
        }
        this.rows.clear();
    }
    
    public Vector getRows() { return this.rows; }
    
    /**
     * Both overloads only pass the characters on to the parser.
     */
    @Override
    public void characters(char[] chars) throws Exception { this.xmlParser.appendChars(chars, 0, chars.length); }
    @Override
    public void characters(char[] chars, int offset, int length) throws Exception { this.xmlParser.appendChars(chars, offset, length); }
    /**
     * Clears the state for each response and fetches the page provider; if the provider is missing
     * or has the wrong type, the previous one stays in place.
     */
    @Override
    public void reset() {
        this.xmlParser.reset();
        this.rows = new Vector();
        this.fieldTypes = new Hashtable();
        this.path = new StringBuffer();
        this.row = null;
        this.nestedRow = null;
        this.columnName = null;
        this.text = new StringBuffer();
        this.inText = false;
        this.recordStack = new Stack();
        this.nextIndex = 0;
        this.nestedRows = new Vector();
        this.rows = new Vector();
        this.limitInfo = new Hashtable();
        if (this.connection != null) try {
            this.pageProvider = (AbstractPagedResult)this.connection.getObject("pageprovider");
        } catch (Exception e) {}
    }
    
    @Override
    public void endDocument() throws Exception {
        this.xmlParser.finish();
        // Limit data is stored only when at least one LimitInfoHeader value was seen.
        if (this.limitInfo.size() > 0) ResultStore.store(this.connection, "LimitInfo", this.limitInfo);
    }
    
    @Override
    public void skip(String content) throws ConnectorException { this.xmlParser.parse(content); }
    
    @Override
    public void onText(String content) {
        try {
            // Text is kept only while inText is set, i.e. between a start tag and the next end
            // tag, and never after a decode error. A failure clears the partial text and records
            // the error in the error field.
            if (this.inText && this.error == null) this.text.append(ConnectorUtils.decodeText(content));
        } catch (Exception e) {
            this.text.setLength(0);
            this.error = ErrorFactory.createException("soap", "Unable to process SOAP response, conversion from byte to string failed.", new Object[0]);
        }
    }
    
    @Override
    public void onComment(String content) {}
    
    @Override
    public void endElement(String uri, String name, String fullName, boolean empty) {
        String localName = this.stripNamespace(name);
        String currentPath = this.path.toString();
        // The path here still ends with the closing element; it is trimmed further down, so these
        // comparisons use the element's full path.
        if (currentPath.equals("/Envelope/Header/LimitInfoHeader/limitInfo/current")) this.limitInfo.put("current", this.text.toString());
        else if (currentPath.equals("/Envelope/Header/LimitInfoHeader/limitInfo/limit")) this.limitInfo.put("limit", this.text.toString());
        else if (currentPath.equals("/Envelope/Header/LimitInfoHeader/limitInfo/type")) this.limitInfo.put("type", this.text.toString());
        if (currentPath.equals(this.recordPath)) {
            // In query mode, the locator for the next page travels as an extra rows@next column of
            // the record.
            if (this.queryLocator != null && this.row != null) this.putColumnValue(this.row, "rows@next", this.queryLocator);
            // When child rows exist, they stand in for the parent. Each child receives the
            // parent's non-null values at the same positions, overwriting whatever was there, and
            // the parent row itself is not added.
            if (this.nestedRows.size() > 0) {
                int rowIndex = 0;
                while (rowIndex < this.nestedRows.size()) {
                    Vector nested = (Vector)this.nestedRows.elementAt(rowIndex);
                    Object value;
                    if (this.row != null) {
                        // copy the parent row's values into each nested row
                        int column = 0;
                        while (column < this.row.size()) {
                            value = this.row.elementAt(column);
                            if (value != null) this.setRowValue(nested, value, column);
                            ++column;
                        }
                    }
                    this.addRow(nested);
                    ++rowIndex;
                }
                this.nestedRows = new Vector();
            } else if (this.row != null && !this.flat) {
                RecordFrame top = this.recordStack.size() == 0? null : (RecordFrame)this.recordStack.peek();
                // In mapped nested mode, a parent row is dropped unless a related record set
                // rowClosed or the top frame is an aggregate result.
                if (!this.mapped || this.rowClosed || !this.nestedMode || top != null && top.aggregate) this.addRow(this.row);
            }
            this.row = null;
            this.rowClosed = false;
            // Pops the frame that was pushed when the record element opened.
            if (this.mapped) this.recordStack.pop();
        }
        if (this.mapped) {
            RecordFrame top = this.recordStack.size() == 0? null : (RecordFrame)this.recordStack.peek();
            // Closing an element that has its own frame pops that frame; a finished records
            // element inside a related list becomes one child row.
            if (top != null && top.name.equals(localName)) {
                this.recordStack.pop();
                if (top.name.equals("records") && this.inRecords) {
                    this.nestedRows.add(this.nestedRow);
                    this.nestedRow = null;
                }
            } else if (this.fieldTypes.containsKey(localName.toLowerCase())) {
                this.inRecords = false;
            }
        }
        // done, queryLocator and size are read only outside a row and only below a result element.
        if (localName.equals("done") && this.row == null && this.path.indexOf("result/done") != -1) {
            this.done = this.text.toString();
        } else if (localName.equals("queryLocator") && this.row == null && this.path.indexOf("result/queryLocator") != -1) {
            // The locator goes to the rows@next column in query mode; otherwise it goes to the
            // page provider, if there is one.
            if (this.isQueryMode()) {
                this.queryLocator = this.text.toString();
            } else if (this.pageProvider != null) {
                this.pageProvider.setQueryId(this.text.toString());
            }
        } else if (localName.equals("size") && this.row == null && this.path.indexOf("result/size") != -1) {
            this.size = this.text.toString();
        } else if (this.row != null && this.columnName != null && this.inText) {
            Vector target = this.inRecords? this.nestedRow : this.row;
            if (target != null) {
                String value = this.text.toString();
                this.putColumnValue(target, this.columnName, value);
                // Non-blank text of an append or XML field is also added to that field's value;
                // failures are logged rather than thrown.
                if (!ConnectorUtils.isBlank(value) && this.state != ParseState.NONE) try {
                    this.flushText();
                } catch (ConnectorException e) {
                    if (this.errorListener != null) this.errorListener.log(3, "300", e);
                }
            }
        }
        // Removes "/" plus the local name. For example, closing Body in /Envelope/Body leaves
        // length 14 - 5 = 9, which is /Envelope.
        int parentLength = this.path.length() - (localName.length() + 1);
        this.path.setLength(parentLength);
        this.text.setLength(0);
        this.inText = false;
        // The field value is stored once its own named element closes inside a row.
        if (this.state != ParseState.NONE && this.row != null && (this.appendPaths.contains(localName) || this.xmlPaths.contains(localName))) this.finishField();
        this.columnName = null;
    }
    
    private String stripNamespace(String name) {
        String result = name;
        // Keeps what follows the first colon, so sf:Id becomes Id.
        int colon = name.indexOf(":");
        if (colon != -1) result = name.substring(colon + 1);
        return result;
    }
    
    @Override
    public void onStatus(int code, String message) {}
    @Override
    public void onEntity(String content) {}
    @Override
    public void onNotation(String name, String[] values) {}
    @Override
    public void onDoctype(String content) {}
    @Override
    public void onEntityRef(String content) {}
    @Override
    public void onCdataSection(String content) {}
    @Override
    public void onDeclaration(String name, String value) {}
    
    @Override
    public void startElement(String uri, String name, String fullName, boolean empty) {
        String localName = this.stripNamespace(name);
        this.path.append("/" + localName);
        // Reaching exactly the record path starts a new row; in mapped mode the record's frame is
        // pushed as well.
        if (this.path.toString().equals(this.recordPath)) {
            this.row = new Vector();
            if (this.mapped) this.pushRecord(localName);
        }
        // The record path may appear anywhere in the current path, not only as a prefix.
        // Descendants get a column named by their path relative to it, e.g. /a/records/Owner/Name
        // gives Owner/Name.
        if (this.path.indexOf(this.recordPath) != -1 && this.path.length() > this.recordPath.length() && this.row != null) {
            this.columnName = this.path.substring(this.recordPath.length() + 1);
            if (this.mapped) {
                String lowerName = localName.toLowerCase();
                // custom fields (__c) are plain columns, other known names open a related record
                if (!lowerName.endsWith("__c") && this.fieldTypes.containsKey(lowerName)) {
                    // If no typed frame is pushed, a related list starts; if one is pushed, it is
                    // a single related record, which marks the parent row to be kept.
                    if (this.pushRecord(localName) == null) this.inRecords = true;
                    else this.rowClosed = true;
                    this.columnName = null;
                } else if (this.inRecords) {
                    // Each records element in a related list opens a new child row with its own
                    // frame.
                    if (localName.equals("records")) {
                        this.columnName = null;
                        this.pushRecord(localName);
                        this.nestedRow = new Vector();
                    } else {
                        // Columns are prefixed with the enclosing frame's type, e.g.
                        // Contact.Email; this relies on a frame already being on the stack.
                        RecordFrame top = (RecordFrame)this.recordStack.peek();
                        this.columnName = top.type + "." + localName;
                    }
                } else {
                    RecordFrame top = (RecordFrame)this.recordStack.peek();
                    // Aggregate results keep bare field names.
                    if (top.aggregate) this.columnName = localName; else this.columnName = top.type + "." + localName;
                }
            }
        } else this.columnName = null;
        // Every start tag begins collecting fresh text.
        this.text.setLength(0);
        this.inText = true;
        // Errors from beginField are logged and parsing continues.
        if (this.hasPaths) try {
            this.beginField(localName);
        } catch (ConnectorException e) {
            if (this.errorListener != null) this.errorListener.log(3, "300", e);
        }
    }
    
    // Pushes a frame for the element, typed from its "type" attribute unless the name is owner/who/what.
    private RecordFrame pushRecord(String name) {
        // owner, who and what get a frame typed by their own name, whatever their attributes.
        if (name.toLowerCase().equals("owner") || name.toLowerCase().equals("who") || name.toLowerCase().equals("what")) {
            RecordFrame frame = new RecordFrame();
            frame.name = name;
            frame.type = name;
            this.recordStack.push(frame);
            return frame;
        }
        RecordFrame frame = null;
        String typeValue = null;
        int index = 0;
        // Looks for a type attribute with a prefix, e.g. sf:Contact gives Contact. Without one,
        // nothing is pushed and null is returned.
        while (index < this.xmlParser.getAttributeCount()) {
            if (this.xmlParser.getAttributeName(index).equals("type")) typeValue = this.xmlParser.getAttributeValue(index);
            if (typeValue != null) {
                int colon = typeValue.indexOf(":");
                String typeName = typeValue.substring(colon + 1);
                // For records elements the lookup key is the type itself; otherwise it is the
                // element name. A non-empty fieldTypes entry replaces the type.
                String lookupName = name.equals("records")? typeName : name;
                if (colon != -1) {
                    frame = new RecordFrame();
                    frame.name = name;
                    String mappedType = this.fieldTypes.get(lookupName.toLowerCase());
                    if (mappedType == null || mappedType.equals("")) {
                        frame.type = typeName;
                    } else {
                        frame.type = mappedType;
                    }
                    // Marks frames whose columns are left without a type prefix.
                    if (frame.type.equals("AggregateResult")) frame.aggregate = true;
                    this.recordStack.push(frame);
                    return frame;
                }
            }
            ++index;
        }
        return frame;
    }
    
    @Override
    public void onPrefixStart(String prefix, String uri) {}
    
    /**
     * NONE means no field is being built, APPEND_VALUE concatenates text into appendBuffer, and
     * XML adds path and text pairs to xmlValue.
     */
    private enum ParseState {
        NONE, APPEND_VALUE, XML
    }
}
