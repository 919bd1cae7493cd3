/*
 * Parses a SOAP query answer through XmlReader callbacks with a state machine whose previous
 * states sit on a stack. The limitInfo children are collected into a table that is stored in
 * ResultStore at document end. Inside result, size, done and the query locator are captured. Each
 * records element is turned into rows by a RecordBuilder, which is stepped into and out of for
 * nested objects and subqueries. flushRows then commits the collected rows, or one count row,
 * through the session's input row. Column names or count mode must be set after reset, because
 * reset replaces the column index map.
 */
package AlmeVio;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class SoapResultParser implements ContentHandler, ErrorHandler {

	/** Reads a query answer; its rows are committed to the context as flushRows does. */
	public void parse(String xml) throws ApiException {
		xmlReader.parse(xml);
	}

	/**
	 * The current state is kept in state and every enclosing one on stateStack, so popState always
	 * returns to the element that pushed.
	 */
	private final static int STATE_INIT = 0;
	private final static int STATE_LIMIT_INFO = 1;
	private final static int STATE_RESULT = 2;
	private final static int STATE_RECORDS = 3;
	private final static int STATE_RECORD = 4;
	private final static int STATE_RECORD_END = 5;
	private final static int STATE_FIELD = 6;

	private StateStack stateStack = new StateStack();
	private RequestContext session;
	private XmlReader xmlReader;
	private String currentElement;
	private boolean countOnly = false;
	private int state;
	private boolean isNil = false;
	private StringBuilder textBuffer = new StringBuilder();
	private Vector rows = null;
	private Hashtable<String, String> limitInfo = null;

	private String size = null;
	private String done = null;
	private RecordBuilder recordBuilder;
	/**
	 * Maps a column name to its position in each row's value vector and is handed to every
	 * committed row.
	 */
	private HashMap columnIndexes = new HashMap();
	private ApiException error = null;

	/**
	 * Receives the query locator, if the session supplied one under "pageprovider" at reset.
	 */
	private AbstractPagedResult pageProvider = null;

	public SoapResultParser(RequestContext ses) {
		this.session = ses;
		xmlReader = new XmlReader();
		xmlReader.setContentHandler(this);
		xmlReader.setNamespaceAware(false);
		xmlReader.setValidating(false);
		xmlReader.setOption("CacheContent=false");
		xmlReader.setOption("CheckPendingException=false");
		reset();
		
	}

	public String getSize() {
		return size;
	}

	public String getDone() {
		return done;
	}

	/**
	 * Count mode commits a single row whose only column, COUNT at index 0, holds the parsed size.
	 */
	public void setCountOnly() {
		countOnly = true;
		columnIndexes.put("COUNT", 0);
	}

	public void setColumnNames(String[] cnames) {
		for (int i = 0; i < cnames.length; i++)
			columnIndexes.put(cnames[i], i);
	}

	@Override
	public void flushRows() throws ApiException {
		DatabaseObject row;
		// The same input row object is filled and committed once per row, so setNew and the values
		// are set again before each commit.
		if (countOnly) {
			row = session.getInputRow();
			row.setNew(true);
			Vector data = new Vector();
			// If no size element was read, size is null and the committed value is the text
			// "null".
			data.add("" + size);
			row.setValues(data);
			row.setParams(columnIndexes);
			session.commit();
		} else {
			for(int i=0;i< rows.size();i++)
			{
				row =session.getInputRow();
				row.setNew(true);
				row.setValues((Vector)rows.get(i));
				row.setParams(columnIndexes);
				session.commit();
			}
			// Clearing after commit means a second flush, with no new parse in between, commits
			// nothing.
			rows.clear();
		}

	}

	public Vector getRows() {
		return rows;
	}

	private void pushState(int newState) {
		stateStack.push(state);
		state = newState;
	}

	private void popState() {
		state = stateStack.pop();
	}

	/**
	 * Returns the first attribute whose full name equals name exactly, or null when none does.
	 */
	private String findAttribute(String name) {
		int count = xmlReader.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attName = xmlReader.getAttributeName(i);
			if (attName.equals(name))
				return xmlReader.getAttributeValue(i);
		}
		return null;
	}

	/**
	 * Keeps the text after the first colon, so "sf:Name" becomes "Name"; a name without a colon is
	 * returned as is.
	 */
	private String stripPrefix(String s) {
		String result = s;
		int p = s.indexOf(":");
		if (p != -1)
			result = s.substring(p + 1);
		return result;
	}

	@Override
	public void characters(char[] data) throws Exception {
		xmlReader.appendChars(data, 0, data.length);
	}

	@Override
	public void charactersInRange(char[] data, int start, int end) throws Exception {
		xmlReader.appendChars(data, start, end);
	}

	@Override
	public void reset() {
		// Rows, column indexes, limit info, text and both state fields start fresh, so any column
		// names set earlier must be set again.
		xmlReader.reset();
		rows = new Vector();
		columnIndexes = new HashMap();
		textBuffer.setLength(0);
		rows = new Vector();
		limitInfo = new Hashtable<String, String>();
		state = STATE_INIT;
		stateStack.reset();
		if (session != null) {
			try {
				// A missing attribute or a failed cast leaves pageProvider at its previous value.
				pageProvider = (AbstractPagedResult)session.getAttribute("pageprovider");
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	@Override
	public void endDocument() throws Exception {
		xmlReader.finish();
		// LimitInfo is stored only when at least one limitInfo child was read.
		if (limitInfo.size() > 0)
			ResultStore.put(session, "LimitInfo", limitInfo);
	}

	@Override
	public void onWarning(String msg) throws ApiException {
		xmlReader.recordWarning(msg);
	}
	
	@Override
	public void appendText(String s) {
		if (error != null)
			return;
		// Text is kept only inside limitInfo children, inside the tracked result children, and
		// inside non-nil fields; it is decoded before being appended, and the buffer is cleared at
		// each such element's start.
		switch (state) {
		case STATE_LIMIT_INFO:
			textBuffer.append(PlatformUtils.decodeText(s));
			break;
		case STATE_RESULT:
			if (currentElement != null)
				textBuffer.append(PlatformUtils.decodeText(s));
			break;
		case STATE_RECORD:
			if (!isNil)
				textBuffer.append(PlatformUtils.decodeText(s));
			break;
		default:
			break;
		}
	}

	@Override
	public void startElement(String localName, String name, String fullName, boolean excluded) {
		if (error != null)
			return;
		switch (state) {
		case STATE_INIT:
			// Elements other than limitInfo and result at the top level are ignored, along with
			// their text.
			if (name.equals("limitInfo"))
				pushState(STATE_LIMIT_INFO);
			else if (name.equals("result"))
				pushState(STATE_RESULT);
			break;
		case STATE_LIMIT_INFO:
			currentElement = name;
			textBuffer.setLength(0);
			break;
		case STATE_RESULT:
			currentElement = null;
			if (name.equals("queryLocator") || name.equals("done") || name.equals("size")) {
				currentElement = name;
				textBuffer.setLength(0);
			}
			else if (name.equals("records")) {
				// The record type comes from the records element's type attribute minus its first
				// three characters.
				recordBuilder = RecordBuilder.forType(findAttribute("type").substring(3));
				pushState(STATE_RECORDS);
			}
			break;
		case STATE_RECORDS:
		// Each child of records, or of a field that holds an object, is a field: its prefix is
		// removed, its nil attribute noted, and RECORD state entered to gather its text.
		case STATE_FIELD:
			currentElement = stripPrefix(name);
			textBuffer.setLength(0);
			isNil = PlatformUtils.isEqual(findAttribute("nil"), "true");
			pushState(STATE_RECORD);
			break;
		case STATE_RECORD:
			// A done or queryLocator element inside a field means the field holds a subquery
			// result; RECORD_END then waits for that result's records element, which is read
			// through a child builder.
			if (name.equals("done") || name.equals("queryLocator")) {
				popState();
				pushState(STATE_RECORD_END);
				recordBuilder.exitField(currentElement);
			}
			else {
				// Any other child means the field is a nested object: the builder steps into the
				// field, RECORD is swapped for FIELD, and the element is handled again in FIELD
				// state. For <sf:Owner><sf:Name>Y</sf:Name></sf:Owner> this sets Name to Y inside
				// Owner, and the end of Owner steps back out through parent().
				recordBuilder = recordBuilder.enterField(currentElement);
				popState();
				pushState(STATE_FIELD);
				currentElement = stripPrefix(name);
				// recursively
				startElement(localName, name, fullName, excluded);
			}
			break;
		case STATE_RECORD_END:
			if (name.equals("records")) {
				recordBuilder = recordBuilder.child();
				pushState(STATE_RECORDS);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String localName, String name, String fullName, boolean excluded) {
		if (error != null)
			return;
		switch (state) {
		case STATE_RESULT:
			// The end of result returns to the initial state; any other end tag stores the text of
			// the tracked element.
			if (name.equals("result")) {
				popState();
				break;
			}
			if (currentElement != null) {
				if (currentElement.equals("queryLocator") && pageProvider != null)
					pageProvider.setQueryId(textBuffer.toString());
				else if (currentElement.equals("done"))
					done = textBuffer.toString();
				else if (currentElement.equals("size"))
					size = textBuffer.toString();
			}
			break;
		case STATE_LIMIT_INFO:
			if (name.equals("limitInfo"))
				popState();
			else
				limitInfo.put(currentElement, textBuffer.toString());
			break;
		case STATE_RECORDS:
			// Records closing directly under result hand the finished builder's data to rows;
			// nested records only step back to the parent builder.
			if (name.equals("records")) {
				popState();
				if (state == STATE_RESULT)
					recordBuilder.fill(columnIndexes, rows, null);
				else
					recordBuilder = recordBuilder.parent();
			}
			break;
		case STATE_RECORD:
			popState();
			// A nil field is stored as null rather than as empty text, and the flag is cleared for
			// the next field.
			if (isNil) {
				recordBuilder.setValue(currentElement, null);
				isNil = false;
			} else {
				recordBuilder.setValue(currentElement, textBuffer.toString());
			}
			break;
		case STATE_RECORD_END:
			// RECORD_END stays active until the end tag of the field that holds the subquery, as
			// judged by the builder.
			if (recordBuilder.isEndOf(stripPrefix(name))) {
				popState();
				break;
			}
			break;
		case STATE_FIELD:
			// Closing an object field leaves FIELD and steps the builder back to the enclosing
			// record.
			popState();
			recordBuilder = recordBuilder.parent();
			break;
		default:
			;
		}
	}

	@Override
	public void onComment(String comment) {
	}
	@Override
	public void onError(int level, String message) {
	}
	@Override
	public void onDoctype(String doctype) {
	}
	@Override
	public void onAttributeList(String attName, String[] atts) {
	}
	@Override
	public void onProcessingInstruction(String instruction) {
	}
	@Override
	public void onCdataStart(String data) {
	}
	@Override
	public void onCdataEnd(String data) {
	}
	@Override
	public void onUnparsedEntity(String name, String text) {
	}
	@Override
	public void onNotation(String name, String data) {
	}

}
