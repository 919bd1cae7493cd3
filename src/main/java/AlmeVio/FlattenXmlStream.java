/*
 * Flattens streamed XML into rows: element events build a NodeTree beneath the record path, and
 * buffered records are later written as flat path/value pairs into recordBuilder. startElement
 * opens a child node when the current path is as long as the record path and otherwise adds an
 * element to the open node; endElement stores the text and, at record level, climbs back to the
 * parent. recordComplete flushes once the root holds batchSize records, and finish forces a flush,
 * so finish must run for the last partial batch to be written. Each flushed record is walked by
 * visitField, which writes simple values, expands nested ones and joins repeated ones, optionally
 * also under indexed paths.
 */
package AlmeVio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class FlattenXmlStream extends XmlStreamBase
{
	/**
	 * Zero turns indexed item paths off, a negative value allows any number of them, and a
	 * positive value caps the index written per path.
	 */
	protected int maxItems = 0;
	/**
	 * Indexed paths are written only for repeated items whose depth is below this; with 1, only
	 * the outermost level of repetition gets [n] paths.
	 */
	private int maxDepth = 1;
	protected boolean expandNested = true;
	/**
	 * Number of records buffered under the root that makes recordComplete flush them.
	 */
	protected int batchSize = 100;
	protected boolean trackPaths = false;
	protected TextBuffer textBuffer = new TextBuffer();
	private boolean joinMultiValues = true;
	/**
	 * Node that receives elements; it moves down to a new child at each record start and back up
	 * at each record end, and the root's children are the records waiting to be flushed.
	 */
	protected NodeTree currentNode = new NodeTree(true);
	/**
	 * Paths written as joined or whole-element text; returned by getCompositePaths, and every
	 * value stored is an empty string.
	 */
	private Hashtable<String, String> emptyPaths = new Hashtable<String, String>();
	private boolean flattenAll = false;
	/**
	 * Maps each path built from element names to the same path built from local names; filled only
	 * while trackPaths is on.
	 */
	private Hashtable<String, String> pathMap = new Hashtable<String, String>();
	/**
	 * Counts records in the latest flush that produced at least one value; reset to zero at every
	 * flush.
	 */
	protected int recordCount = 0;

	public FlattenXmlStream(RequestContext rc) throws ApiException
	{
		super(rc);
		recordBuilder.setFlatten(true);
	}

	@Override
	public void finish() throws ApiException
	{
		// With a virtual root and a record path, step up to the parent when there is one, so the
		// flush below walks that parent's children.
		if (virtualRoot && recordBuilder.hasRecordPath() && currentNode.getParent() != null)
			currentNode = currentNode.getParent();
		// Passing true flushes whatever is buffered regardless of batchSize, before the tree is
		// closed.
		flushPending(true);
		currentNode.close();
		super.finish();
	}

	@Override
	public Hashtable<String, String> getColumns() throws ApiException
	{
		return recordBuilder.getElementMap();
	}

	@Override
	public Hashtable<String, String> getCompositePaths() throws ApiException
	{
		return emptyPaths;
	}

	@Override
	public Hashtable<String, String> getPathMap() throws ApiException
	{
		return pathMap;
	}

	public void setMaxItems(int aMaxItems)
	{
		maxItems = aMaxItems;
	}

	public void setExpandNested(boolean aExpandNested)
	{
		expandNested = aExpandNested;
	}

	/**
	 * The flag is also passed to the node tree and the text buffer so all three join values the
	 * same way.
	 */
	public void setJoinMultiValues(boolean aJoinMultiValues)
	{
		joinMultiValues = aJoinMultiValues;
		currentNode.setJoinValues(aJoinMultiValues);
		textBuffer.setJoinValues(aJoinMultiValues);
	}

	public void setBatchSize(int size)
	{
		batchSize = size;
	}

	public void setFlattenAll(boolean aFlattenAll)
	{
		flattenAll = aFlattenAll;
	}

	public void setTrackPaths(boolean aTrackPaths)
	{
		trackPaths = aTrackPaths;
	}

	@Override
	public void setElementMap(Hashtable ht) throws ApiException
	{
		// Always fails: columns come from the record builder's element map, so an explicit map is
		// refused.
		throw new ApiException("XmlStreamFlatten", "ElementMap is not available here.  Please use XmlStream, XmlStreamIndexed or XmlStreamAggregates");
	}

	@Override
	public void startElement(String uri, String localName, String qName, boolean useKey)
	{
		// Once an exception has been stored in error, every later event is ignored; exceptions are
		// kept there instead of being thrown.
		if (error != null)
			return;
		// With a virtual root and no record path, an element at the outer level (empty current
		// path) is placed under a synthetic "/" child.
		if (virtualRoot && !recordBuilder.hasRecordPath() && currentPath.length() == 0)
			currentNode = currentNode.addChild("/", "");

		String simplePath = null;
		String trackedPath = null;

		// The parent path is read before the base call so the map key can be built as parent plus
		// element; e.g. if elementName were "p:x" and localName "x" under unmapped "/r", the entry
		// is "/r/p:x" to "/r/x".
		if (trackPaths)
		{
			simplePath = currentPath.toString();
			trackedPath = pathMap.containsKey(simplePath) ? pathMap.get(simplePath) : simplePath;
		}

		super.startElement(uri, localName, qName, useKey);

		if (trackPaths)
			pathMap.put(simplePath + "/" + elementName, trackedPath + "/" + localName);

		// Without a record path no tree is built, so nothing is buffered for flushing.
		if (!recordBuilder.hasRecordPath())
			return;

		try
		{
			// Only the length of the path is compared: an element at record-path length opens a
			// new record node, and deeper elements are added to it unless they are keyed with a
			// non-empty key value.
			if (currentPath.length() == recordBuilder.getRecordPath().length())
				currentNode = currentNode.addChild(currentPath.toString(), elementName);
			else if (!useKey || PlatformUtils.isNullOrEmpty(keyValue))
				currentNode.addElement(currentPath.toString(), elementName);
			// Attributes are attached to whichever node is current after the step above.
			if (!includeAttributes)
				return;
			int dataLen = attributes.getCount();
			for (int i = 0; i < dataLen; i++)
				currentNode.addAttribute(attributes.getName(i), attributes.getValue(i));
		}
		catch (Exception ex)
		{
			// The stored error stops all later event handling.
			error = ex;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName, boolean useKey)
	{
		if (error != null)
			return;
		try
		{
			if (recordBuilder.hasRecordPath())
			{
				// 58 is ':'; the namespace prefix is dropped from the element name
				if (text.length()>0 && currentPath.length() == recordBuilder.getRecordPath().length())
					currentNode.addElement(currentPath.toString(), localName.indexOf(58) > 0 ? localName.substring(localName.indexOf(58) + 1) : localName);
				// Text is stored unless the element is keyed with a non-empty key; with flattenAll
				// on, a nil element stores null instead of its text.
				if (!useKey || PlatformUtils.isNullOrEmpty(keyValue))
					currentNode.setText(currentPath.toString(), (!flattenAll || !isNil) ? text.toString() : null);
				// Leaving a record-level element returns to the parent, so the next record opens
				// as a sibling of this one.
				if (currentPath.length() == recordBuilder.getRecordPath().length())
					currentNode = currentNode.getParent();
			}
			super.endElement(uri, localName, qName, useKey);
		}
		catch (Exception ex)
		{
			error = ex;
		}
	}

	@Override
	protected void recordComplete() throws ApiException
	{
		// Passing false makes the flush wait until batchSize records sit under the root.
		flushPending(false);
	}

	protected void flushPending(boolean allowPartial) throws ApiException
	{
		// && binds tighter than ||: flush when forced, or when this is the root and holds at least
		// batchSize children; e.g. with batchSize 100, the call after the 100th record writes all
		// 100.
		if (allowPartial || currentNode.getParent() == null && currentNode.hasChildren() && currentNode.getChildren().size() >= batchSize)
		{
			recordCount = 0;
			if (currentNode.hasChildren())
			{
				Vector childNodes = currentNode.getChildren();
				for (int i = 0; i < childNodes.size(); i++)
				{
					NodeTree child = (NodeTree) childNodes.get(i);
					flushRecord(child);
				}
			}
			// Dropping the flushed records keeps them from being written again by the next flush.
			currentNode.clearChildren();
		}
	}

	/**
	 * Writes one record: the root's attributes, every node's values, then the joined repeated
	 * values, then each child node recursively as a record of its own before this one is
	 * completed.
	 */
	protected void flushRecord(NodeTree node) throws ApiException
	{
		recordBuilder.beginRecord(node.getPath());
		Hashtable<String, Integer> nodeTypes = node.getNodeTypes();
		Hashtable<String, Integer> fieldCounter = new Hashtable<String, Integer>();
		Hashtable<String, StringBuilder> textCache = new Hashtable<String, StringBuilder>();
		writeAttributes(node.getPath(), node.getRoot());
		for (int i = 0; i < node.getNodeCount(); i++)
			visitNode(node.getNode(i), nodeTypes, fieldCounter, textCache, 0);
		// Repeated values joined during the visit are written once per path, in the Hashtable's
		// unspecified key order.
		if (textCache.size() > 0)
		{
			Enumeration keys = textCache.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String keyVal = ((StringBuilder) textCache.get(key)).toString();
				writeValue(key, keyVal);
			}

		}
		if (node.hasChildren())
		{
			Vector children = node.getChildren();
			for (int i = 0; i < children.size(); i++)
			{
				NodeTree child = (NodeTree) children.get(i);
				flushRecord(child);
			}

		}
		// Records that put no value into the builder are not counted.
		if (recordBuilder.hasValues())
			recordCount++;
		recordBuilder.clear();
		// Calls the base implementation, not this class's override, so completing a record does
		// not start another flush.
		super.recordComplete();
	}

	private void visitNode(TreeNode n, Hashtable<String, Integer> nodeTypes, Hashtable<String, Integer> fieldCounter, Hashtable<String, StringBuilder> textCache, int depth) throws ApiException
	{
		visitField(n.getPath(), n, nodeTypes, fieldCounter, textCache, depth);
	}

	// Node type 0 is a simple value, 1 a nested element and 2 a repeated element
	protected void visitField(String path, TreeNode n, Hashtable<String, Integer> nodeTypes, Hashtable<String, Integer> fieldCounter, Hashtable<String, StringBuilder> textCache, int depth) throws ApiException
	{
		// Paths missing from nodeTypes get -1 and fall through every branch, so they produce no
		// output.
		int nodeType = nodeTypes.containsKey(n.getPath()) ? nodeTypes.get(n.getPath()).intValue() : -1;
		if (nodeType == 0)
		{
			// At record level the node name is passed as writeTypedValue's data type; deeper
			// simple values are written without a type.
			if (recordBuilder.hasRecordPath() && recordBuilder.getRecordPath().length() == path.length())
				writeTypedValue(path, n.getName(), n.getText());
			else
				writeValue(path, n.getText());
			writeAttributes(path, n);
		}
		else if (nodeType == 1)
		{
			// With expansion on, each child is visited under path/childName at the same depth;
			// with it off, the whole element's text is written and its path noted in emptyPaths.
			if (expandNested)
			{
				writeAttributes(path, n);
				if (n.hasChildren())
				{
					Iterator itr = n.getChildren().iterator();
					while (itr.hasNext())
					{
						TreeNode child = (TreeNode) itr.next();
						visitField(path + "/" + child.getName(), child, nodeTypes, fieldCounter, textCache, depth);
					}
				}
			}
			else
			{
				emptyPaths.put(path, "");
				writeValue(path, n.getText());
			}
		}
		else if (nodeType == 2)
		{
			// All occurrences' text goes into one buffer per path; e.g. items "a" and "b" give a,
			// CRLF, b when joining is on, and "ab" when it is off.
			emptyPaths.put(path, "");
			if (!textCache.containsKey(path))
				textCache.put(path, new StringBuilder());
			StringBuilder pending = (StringBuilder) textCache.get(path);
			if (joinMultiValues && pending.length()>0)
				pending.append("\r\n");
			pending.append(n.getText());
			// Indexed copies are written only when maxItems is non-zero and depth is below
			// maxDepth.
			if (!hasItemLimit() || depth >= maxDepth)
				return;
			// The index counts occurrences of this path within the record, starting at 0; e.g.
			// with maxItems 2 the third item gets index 2 and no indexed path.
			int idx = 0;
			if (!fieldCounter.containsKey(path))
				fieldCounter.put(path, idx);
			else
			{
				idx = ((Integer) fieldCounter.get(path)).intValue() + 1;
				fieldCounter.put(path, idx);
			}
			if (!withinLimit(idx))
				return;
			String idxPath = path + "[" + idx + "]";
			if (!n.hasChildren())
			{
				// get(0) assumes a leaf item holds at least one value.
				writeValue(idxPath, (String) n.getValues().get(0));
				writeAttributes(idxPath, n);
			}
			else if (!expandNested)
			{
				emptyPaths.put(idxPath, "");
				writeValue(idxPath, n.getText());
			}
			else
			{
				writeAttributes(idxPath, n);
				Iterator c = n.getChildren().iterator();
				while (c.hasNext())
				{
					TreeNode child = (TreeNode) c.next();
					// Children of an indexed item are one level deeper, so with maxDepth 1
					// repeated elements nested inside them get only their joined value.
					visitField(idxPath + "/" + child.getName(), child, nodeTypes, fieldCounter, textCache, depth + 1);
				}
			}
		}
	}

	/**
	 * Resetting, key handling and element completion do nothing here; the tree is built in
	 * startElement and endElement.
	 */
	@Override
	protected void resetRecord() throws ApiException
	{
	}

	@Override
	protected void onKey(String key) throws ApiException
	{
	}

	@Override
	protected void completeElement(String uri, String localName, String qName, boolean useKey) throws ApiException
	{
	}

	protected void writeEmpty(String parentPath, String elementName) throws ApiException
	{
	}

	protected void writeValue(String path, String value) throws ApiException
	{
		recordBuilder.put(path, value);
	}

	protected void writeTypedValue(String path, String dataType, String value) throws ApiException
	{
		recordBuilder.put(path, dataType, value);
	}

	protected void writeAttributes(String basePath, TreeNode n) throws ApiException
	{
		// Each attribute is written under basePath@name; e.g. attribute id on /r/item becomes
		// /r/item@id.
		if (!includeAttributes || !n.hasAttributes())
			return;
		int attrCount = n.getAttributeNames().size();
		for (int i = 0; i < attrCount; i++)
		{
			String attrName = (String) n.getAttributeNames().get(i);
			String attrValue = (String) n.getAttributeValues().get(i);
			writeValue((new StringBuilder()).append(basePath).append("@").append(attrName).toString(), attrValue);
		}

	}

	private boolean hasItemLimit()
	{
		return maxItems != 0;
	}

	// A negative limit means no limit
	private boolean withinLimit(int idx)
	{
		return maxItems < 0 || idx < maxItems;
	}
}
