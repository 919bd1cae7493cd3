/*
 * Client for a SOAP Lists service. Most operations begin a request, build a SOAP method whose
 * parameters come from the instance's properties, post it to the endpoint and turn the response
 * rows into ListItem entries in items. Reads of list items and versions add rows to items and
 * report each row to the listener. Writes (new, update, delete) serialize items into one Batch
 * document through runBatch and, when ReturnItems is on, replace items with the rows the service
 * returns. Properties persist across calls until reset, and pagingToken carries the position
 * between successive getListItems pages.
 */
package AlmeVio;

import java.io.InputStream;
import java.util.Vector;

public class ListsClient extends SoapComponent {
    /**
     * Holds ListItem objects for both reads and writes: reads fill it and runBatch sends its
     * contents as the Batch body, so items loaded by a read can be edited and posted back.
     */
    private Vector items = new Vector();
    private ListsListener listener = null;
    private TextBuffer listName = new TextBuffer();
    private TextBuffer query = new TextBuffer();
    /**
     * Both input and output of getListItems: a non-empty value is sent as the paging position and
     * cleared, and the next position from the response is stored back.
     */
    private TextBuffer pagingToken = new TextBuffer();
    private TextBuffer scope = new TextBuffer();
    /**
     * Holds the XML of the row being reported only while reportItem runs, so a listener can read
     * it through the RawEntry property; it is cleared right after each callback.
     */
    private TextBuffer rawEntry = new TextBuffer();
    private TextBuffer rowLimit = new TextBuffer();
    /**
     * Set through the Subfolder property; used as the Folder query option in getListItems and as
     * the RootFolder attribute in runBatch.
     */
    private TextBuffer folder = new TextBuffer();
    /**
     * When non-empty, replaces every query option that getListItems would otherwise build.
     */
    private TextBuffer queryOptions = new TextBuffer();
    private TextBuffer localFile = new TextBuffer();
    private TextBuffer viewId = new TextBuffer();
    private boolean returnItems;
    private boolean moderate;
    private boolean expandRecurrence;
    private boolean includeUnspecifiedFields;
    private boolean includeFieldsWithViewId;
    private boolean continueOnError;
    private boolean escapeXML;
    private boolean useRawTagNames;
    private boolean allowLocalFile;
    private boolean dateInUtc;
    private InputStream inputStream = null;

    /**
     * The listener is set only when the owner implements ListsListener; otherwise every report is
     * dropped.
     */
    public ListsClient(Object owner, Object context) {
        super(owner, context);
        if (owner instanceof ListsListener) {
            this.listener = (ListsListener)owner;
        }

        try {
            this.reset();
        } catch (DecodeException ignored) {
            ;
        }

    }

    @Override
    public String getLocalFile() {
        return this.localFile.get();
    }

    @Override
    public void setLocalFile(String fileName) {
        this.localFile.set(fileName);
    }

    @Override
    public void setInputStream(InputStream stream) throws DecodeException {
        this.inputStream = stream;
    }

    @Override
    public void reset() {
        // When constructed is false, only the base class is reset and the fields keep their
        // initial values.
        if (this.constructed) {
            this.localFile.set("");
            this.listName.set("");
            this.query.set("");
            this.pagingToken.set("");
            this.scope.set("");
            this.rawEntry.set("");
            this.rowLimit.set("");
            this.folder.set("");
            this.queryOptions.set("");
            this.items.clear();
            this.viewId.set("");
            // Defaults: ReturnItems, IncludeUnspecifiedFields, ContinueOnError and UseRawTagNames
            // are on, and every other flag is off.
            this.returnItems = true;
            this.moderate = false;
            this.expandRecurrence = false;
            this.includeUnspecifiedFields = true;
            this.includeFieldsWithViewId = false;
            this.continueOnError = true;
            this.escapeXML = false;
            this.useRawTagNames = true;
            this.allowLocalFile = false;
            this.dateInUtc = false;
            this.inputStream = null;
            super.reset();
        } else {
            super.reset();
        }

    }

    /**
     * Data comes first from a stream passed to setInputStream, then from the LocalFile property if
     * AllowLocalFile is on, and otherwise from the fileName argument.
     */
    public void addAttachment(String itemId, String fileName) {
        TextBuffer root = new TextBuffer();
        TextBuffer shortName = new TextBuffer();
        ByteSink data = new ByteSink();
        this.beginRequest();
        // The list name is checked before any file is read, so a missing name fails without
        // reading the data.
        this.checkListName();
        if (this.inputStream != null) {
            this.readStream(this.inputStream, data);
        } else if (this.allowLocalFile && this.localFile.length() > 0) {
            this.readFile(this.localFile.get(), data);
        } else {
            this.readFile(fileName, data);
        }

        // The name sent is fileName without everything up to its last '/', e.g.
        // "docs/a/report.pdf" becomes "report.pdf"; backslashes are not treated as separators.
        shortName.set(fileName);
        if (shortName.lastIndexOfChar('/') >= 0) {
            shortName.removeBefore(shortName.lastIndexOfChar('/') + 1);
        }

        this.beginMethod("AddAttachment", root);
        this.addParam("listName", this.listName.get());
        this.addParam("listItemID", itemId);
        this.addParam("fileName", shortName.get());
        this.addBinaryParam("attachment", data.getBytes(), data.size());
        data = null;
        this.postRequest(this.endpoint.get(), true);
    }

    /**
     * Sends every entry in items as a New command; items must already hold the fields to create.
     */
    public void newItem() {
        this.beginRequest();
        this.checkListName();
        this.runBatch("New");
    }

    public void deleteAttachment(String itemId, String url) {
        TextBuffer root = new TextBuffer();
        this.beginRequest();
        this.checkListName();
        this.beginMethod("DeleteAttachment", root);
        this.addParam("listName", this.listName.get());
        this.addParam("listItemID", itemId);
        this.addParam("url", url);
        this.post(this.endpoint.get());
    }

    public void deleteItem() {
        this.beginRequest();
        this.checkListName();
        this.runBatch("Delete");
    }

    /**
     * Reports each attachment URL through reportStatus rather than reportItem, after passing it
     * through normalizePath; items is not touched.
     */
    public void getAttachments(String itemId) {
        TextBuffer root = new TextBuffer();
        TextBuffer attachmentsPath = new TextBuffer();
        this.beginRequest();
        this.checkListName();
        this.beginMethod("GetAttachmentCollection", root);
        this.addParam("listName", this.listName.get());
        this.addParam("listItemID", itemId);
        this.post(this.endpoint.get());
        attachmentsPath.set(root.get());
        attachmentsPath.append("/Attachments");
        this.setXPath(attachmentsPath.get());
        int count = this.childCount();

        for(int index = 0; index < count; ++index) {
            TextBuffer entryPath = new TextBuffer();
            TextBuffer url = new TextBuffer();
            entryPath.set(attachmentsPath.get());
            entryPath.append("/[");
            // XPath positions are 1-based, so loop index 0 selects entry [1].
            entryPath.appendInt(index + 1);
            entryPath.append("]");
            this.setXPath(entryPath.get());
            this.normalizePath(this.xpathText(), url);
            this.reportStatus(url.get());
        }

        this.endRequest();
    }

    /**
     * Identifies the list and item by ID instead of the ListName property, so no list-name check
     * is made. Every version attribute becomes a field with no filtering, and rows are appended
     * without clearing items first.
     */
    public void getVersions(String listId, String listItemId, String fieldName) {
        TextBuffer root = new TextBuffer();
        TextBuffer path = new TextBuffer();
        TextBuffer scratch = new TextBuffer();
        this.beginRequest();
        this.beginMethod("GetVersionCollection", root);
        this.addParam("strlistID", listId);
        this.addParam("strlistItemID", listItemId);
        this.addParam("strFieldName", fieldName);
        this.post(this.endpoint.get());
        if (this.responseOk) {
            path.set(root.get());
            path.append("/Versions/");
            this.setXPath(path.get());
            int count = this.childCount();

            for(int index = 0; index < count; ++index) {
                path.set(root.get());
                path.append("/Versions/Version[");
                path.appendInt(index + 1);
                path.append("]");
                this.setXPath(path.get());
                ListItem item = new ListItem();
                this.items.add(item);
                ListItem last = (ListItem)this.items.lastElement();

                for(int attr = 0; attr < this.attrCount(); ++attr) {
                    String name = this.attrName(attr);
                    last.addField();
                    last.setFieldName(name);
                    last.setFieldValue(this.attrValue(attr));
                }

                this.rawEntry.set(this.currentXml());
                // Version rows pass null for id, title and created.
                this.reportItem(index, null, null, null);
                this.rawEntry.clear();
            }
        }

        this.endRequest();
    }

    public void getListItems() {
        TextBuffer root = new TextBuffer();
        TextBuffer path = new TextBuffer();
        TextBuffer viewFields = new TextBuffer();
        this.beginRequest();
        this.checkListName();
        this.beginMethod("GetListItems", root);
        this.addParam("listName", this.listName.get());
        this.addParam("viewName", this.viewId.get());
        this.addXmlParam("query", this.query.get());
        // This check reads the token before the token is consumed below. Items are cleared only
        // for a first page, so later pages are appended to earlier ones.
        if (this.pagingToken.length() == 0) {
            this.items.clear();
        }

        this.buildViewFields(viewFields, this.useRawTagNames);
        // viewFields is sent empty when a view ID is set, unless IncludeFieldsWithViewId forces it
        // to be sent; without a view ID it is always sent.
        this.addXmlParam("viewFields", this.includeFieldsWithViewId ? viewFields.get() : (this.viewId.length() > 0 ? "" : viewFields.get()));
        this.addParam("rowLimit", this.rowLimit.get());
        TextBuffer options = new TextBuffer();
        options.set("<QueryOptions>");
        // A raw QueryOptions value replaces the folder, recurrence, paging, scope and DateInUtc
        // options completely.
        if (this.queryOptions.length() > 0) {
            options.append(this.queryOptions.get());
        } else {
            if (this.folder.length() > 0) {
                options.append("<Folder>");
                options.append(this.folder.get());
                options.append("</Folder>");
            }

            if (this.expandRecurrence) {
                options.append("<ExpandRecurrence>TRUE</ExpandRecurrence>");
            }

            if (this.pagingToken.length() > 0) {
                options.append("<Paging ListItemCollectionPositionNext=\"");
                // The token is escaped because it sits inside an attribute value, and it is
                // cleared once placed in the request; a successful response stores the next
                // position.
                options.appendEscaped(this.pagingToken.get());
                options.append("\" />");
                this.pagingToken.clear();
            }

            if (this.scope.length() > 0) {
                options.append("<ViewAttributes Scope=\"");
                options.append(this.scope.get());
                options.append("\" />");
            }

            options.append("<DateInUtc>");
            options.append(this.dateInUtc ? "TRUE" : "FALSE");
            options.append("</DateInUtc>");
        }

        options.append("</QueryOptions>");
        this.addXmlParam("queryOptions", options.get());
        this.addParam("webID", "");
        this.post(this.endpoint.get());
        if (this.responseOk) {
            path.set(root.get());
            path.append("/listitems/rs:data/");
            this.setXPath(path.get());
            // The next-page position is read from the rs:data element, and a caller can call
            // getListItems again to fetch that page.
            this.pagingToken.set(this.attr("ListItemCollectionPositionNext"));
            int count = this.childCount();

            for(int index = 0; index < count; ++index) {
                path.set(root.get());
                path.append("/listitems/rs:data/[");
                path.appendInt(index + 1);
                path.append("]");
                this.setXPath(path.get());
                ListItem item = new ListItem();
                this.items.add(item);
                ListItem last = (ListItem)this.items.lastElement();

                for(int attr = 0; attr < this.attrCount(); ++attr) {
                    String name = this.attrName(attr);
                    TextBuffer decoded = new TextBuffer();
                    // Attribute names are decoded only when UseRawTagNames is off, and the filter
                    // below then sees the decoded name.
                    if (!this.useRawTagNames) {
                        TextBuffer raw = new TextBuffer();
                        raw.set(name);
                        this.decodeTagName(raw, decoded);
                        name = decoded.get();
                    }

                    // Fields rejected here are left out of the ListItem but still appear in
                    // RawEntry, which holds the whole row.
                    if (this.includeField(name, this.includeUnspecifiedFields)) {
                        last.addField();
                        last.setFieldName(name);
                        last.setFieldValue(this.attrValue(attr));
                    }
                }

                this.rawEntry.set(this.currentXml());
                // The row attributes ows_ID, ows_Title and ows_Created supply the listener's id,
                // title and created arguments.
                this.reportItem(index, this.attr("ows_ID"), this.attr("ows_Title"), this.attr("ows_Created"));
                this.rawEntry.clear();
            }
        }

        this.endRequest();
    }

    /**
     * Returns the value of the first field that compareNames reports equal to fieldName, or "" if
     * none matches; an index out of range makes Vector.get throw ArrayIndexOutOfBoundsException.
     */
    public String getItemField(int index, String fieldName) {
        ListItem item = (ListItem)this.items.get(index);

        for(int field = 0; field < item.fieldCount(); ++field) {
            item.selectField(field);
            if (this.compareNames(item.fieldName(), fieldName) == 0) {
                return item.fieldValue();
            }
        }

        return "";
    }

    public void updateItem() {
        this.beginRequest();
        this.checkListName();
        this.runBatch("Update");
    }

    /**
     * Uses the base class's transfer machinery instead of a SOAP call. Error 908 is thrown unless
     * a local file name or an upload stream is present and remoteFile is non-empty.
     */
    public void uploadFile(String remoteFile) {
        if (this.localFile.length() == 0 && this.uploadStream == null) {
            throw new DecodeException(908, "The local filename you provided is invalid.");
        } else if (remoteFile.length() == 0) {
            throw new DecodeException(908, "The remote filename you provided is invalid.");
        } else {
            super.prepareTransfer();
            this.setTransferMode(1);
            this.setTransferUser(this.getUser());
            this.setTransferPassword(this.getPassword());
            this.initTransferHeaders();
            this.initTransferAuth();
            // This class overrides setLocalFile to store the name locally, so the base setter must
            // be called to pass the file to the transfer; when uploadStream is set, no file name
            // is passed.
            if (this.uploadStream == null) {
                super.setLocalFile(this.getLocalFile());
            }

            this.setRemoteFile(remoteFile);
            this.runTransfer(1);
        }
    }

    // Splits off the last path segment unless that slash belongs to a "//".
    private void normalizePath(String source, TextBuffer result) {
        TextBuffer head = new TextBuffer();
        TextBuffer tail = new TextBuffer();
        head.set(source);
        int slash = head.lastIndexOf("/");
        int doubleSlash = head.lastIndexOf("//");
        // The recursion also stops when there is no slash or no "//" at all, and the input is
        // returned unchanged, e.g. "a/b".
        if (slash < 0 || doubleSlash < 0 || doubleSlash + 1 == slash) {
            result.set(source);
        } else {
            tail.set(head.substringFrom(slash + 1));
            head.keepRange(0, slash);
            this.normalizePath(head.get(), result);
            result.append("/");
            result.appendSegment(tail.get());
        }
    }

    /**
     * Throws error 903 when ListName is empty; callers run this check before building the method,
     * so nothing is sent.
     */
    private void checkListName() {
        if (this.listName.length() == 0) {
            throw new DecodeException(903, "No ListName has been specified.");
        }
    }

    /**
     * Serializes every item into one Batch document for UpdateListItems. OnError is Continue or
     * Return according to ContinueOnError, Subfolder becomes RootFolder, and DateInUtc adds an
     * attribute.
     */
    private void runBatch(String command) {
        TextBuffer batch = new TextBuffer();
        TextBuffer fieldName = new TextBuffer();
        TextBuffer encodedName = new TextBuffer();
        TextBuffer root = new TextBuffer();
        TextBuffer path = new TextBuffer();
        if (this.continueOnError) {
            batch.set("<Batch OnError=\"Continue\"");
        } else {
            batch.set("<Batch OnError=\"Return\"");
        }

        if (this.folder.length() > 0) {
            batch.append(" RootFolder=\"");
            batch.append(this.folder.get());
            batch.append("\"");
        }

        if (this.dateInUtc) {
            batch.append(" DateInUtc=\"True\"");
        }

        batch.append(">");

        ListItem item;
        for(int index = 0; index < this.items.size(); ++index) {
            batch.append("<Method ID=\"");
            // Method IDs are zero-based item positions, e.g. the third item gets ID 2.
            batch.appendInt(index);
            batch.append("\" Cmd=\"");
            // When Moderate is on, it replaces the requested command for every item.
            if (this.moderate) {
                batch.append("Moderate");
            } else {
                batch.append(command);
            }

            batch.append("\">");
            item = (ListItem)this.items.get(index);

            for(int field = 0; field < item.fieldCount(); ++field) {
                item.selectField(field);
                // A field that has raw XML is inserted as written instead of a generated Field
                // element; otherwise the name is encoded and the value is escaped only when
                // EscapeXML is on.
                if (this.textLength(item.rawXml()) == 0) {
                    fieldName.set(item.fieldName());
                    this.encodeTagName(fieldName, encodedName);
                    batch.append("<Field Name=\"");
                    batch.append(encodedName.get());
                    batch.append("\">");
                    if (this.escapeXML) {
                        batch.appendEscaped(item.fieldValue());
                    } else {
                        batch.append(item.fieldValue());
                    }

                    batch.append("</Field>");
                } else {
                    batch.append(item.rawXml());
                }
            }

            batch.append("</Method>");
        }

        batch.append("</Batch>");
        this.beginMethod("UpdateListItems", root);
        this.addParam("listName", this.listName.get());
        this.addXmlParam("updates", batch.get());
        this.post(this.endpoint.get());
        this.checkResponse("UpdateListItems", "");
        if (this.returnItems) {
            path.set(root.get());
            path.append("/Results/");
            this.setXPath(path.get());
            // items is replaced by the returned rows, so after a write it holds what the service
            // sent back, not what was sent.
            this.items.clear();
            int count = this.childCount();

            for(int index = 0; index < count; ++index) {
                path.set(root.get());
                path.append("/Results/[");
                path.appendInt(index + 1);
                path.append("]/z:row");
                // Results without a z:row child are skipped, but index still counts them, so
                // reported indices can have gaps.
                if (this.hasXPath(path.get())) {
                    this.setXPath(path.get());
                    item = new ListItem();
                    this.items.add(item);
                    ListItem last = (ListItem)this.items.lastElement();

                    for(int attr = 0; attr < this.attrCount(); ++attr) {
                        last.addField();
                        last.setFieldName(this.attrName(attr));
                        last.setFieldValue(this.attrValue(attr));
                    }

                    this.rawEntry.set(this.currentXml());
                    this.reportItem(index, this.attr("ows_ID"), this.attr("ows_Title"), this.attr("ows_Created"));
                    this.rawEntry.clear();
                }
            }
        }

        this.endRequest();
    }

    /**
     * Returns the live vector, not a copy, so a caller's changes reach the next batch.
     */
    public Vector getItems() {
        return this.items;
    }

    public String getListName() {
        return this.listName.get();
    }

    public String getPagingToken() {
        return this.pagingToken.get();
    }

    public String getQuery() {
        return this.query.get();
    }

    public void setListName(String value) {
        this.listName.set(value);
    }

    public void setPagingToken(String value) {
        this.pagingToken.set(value);
    }

    public void setQuery(String value) {
        this.query.set(value);
    }

    /**
     * Listener calls happen only when the owner implements ListsListener; the same holds for the
     * two methods below.
     */
    public void reportStatus(String message) {
        if (this.listener != null) {
            this.listener.onStatus(message);
        }

    }

    public void reportItem(int index, String id, String title, String created) {
        if (this.listener != null) {
            this.listener.onItem(index, id, title, created);
        }

    }

    @Override
    public void reportProgress(int code, String message) {
        if (this.listener != null) {
            this.listener.onProgress(code, message);
        }

    }

    /**
     * Handles both reads and writes: a get returns the current value, with booleans as "true" or
     * "false", and a set stores the value and returns "". DateInUtc is checked last, and any other
     * name goes to the base class.
     */
    @Override
    protected String getProperty(PropertyRequest request) throws DecodeException {
        if (request.is("RowLimit")) {
            if (request.isGet()) {
                return this.rowLimit.get();
            }

            this.rowLimit.set(request.value());
        } else if (request.is("RawEntry")) {
            if (request.isGet()) {
                return this.rawEntry.get();
            }

            this.rawEntry.set(request.value());
        } else if (request.is("Subfolder")) {
            if (request.isGet()) {
                return this.folder.get();
            }

            this.folder.set(request.value());
        } else if (request.is("ExpandRecurrence")) {
            if (request.isGet()) {
                return "" + this.expandRecurrence;
            }

            this.expandRecurrence = request.booleanValue();
        } else if (request.is("IncludeUnspecifiedFields")) {
            if (request.isGet()) {
                return "" + this.includeUnspecifiedFields;
            }

            this.includeUnspecifiedFields = request.booleanValue();
        } else if (request.is("Scope")) {
            if (request.isGet()) {
                return this.scope.get();
            }

            this.scope.set(request.value());
        } else if (request.is("QueryOptions")) {
            if (request.isGet()) {
                return this.queryOptions.get();
            }

            this.queryOptions.set(request.value());
        } else if (request.is("ViewId")) {
            if (request.isGet()) {
                return this.viewId.get();
            }

            this.viewId.set(request.value());
        } else if (request.is("ReturnItems")) {
            if (request.isGet()) {
                return "" + this.returnItems;
            }

            this.returnItems = request.booleanValue();
        } else if (request.is("Moderate")) {
            if (request.isGet()) {
                return "" + this.moderate;
            }

            this.moderate = request.booleanValue();
        } else if (request.is("IncludeFieldsWithViewId")) {
            if (request.isGet()) {
                return "" + this.includeFieldsWithViewId;
            }

            this.includeFieldsWithViewId = request.booleanValue();
        } else if (request.is("ContinueOnError")) {
            if (request.isGet()) {
                return "" + this.continueOnError;
            }

            this.continueOnError = request.booleanValue();
        } else if (request.is("EscapeXML")) {
            if (request.isGet()) {
                return "" + this.escapeXML;
            }

            this.escapeXML = request.booleanValue();
        } else if (request.is("UseRawTagNames")) {
            if (request.isGet()) {
                return "" + this.useRawTagNames;
            }

            this.useRawTagNames = request.booleanValue();
        } else if (request.is("AllowLocalFile")) {
            if (request.isGet()) {
                return "" + this.allowLocalFile;
            }

            this.allowLocalFile = request.booleanValue();
        } else {
            if (!request.is("DateInUtc")) {
                return super.getProperty(request);
            }

            if (request.isGet()) {
                return "" + this.dateInUtc;
            }

            this.dateInUtc = request.booleanValue();
        }

        return "";
    }
}
