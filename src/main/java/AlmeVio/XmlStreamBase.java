package AlmeVio;

import java.io.InputStream;
import java.util.Hashtable;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document as a stream and hands its elements to the subclass with the path of each,
 * its text and attributes; the elements under the context's XPath (the record path) make up the
 * rows, which go to the context as records complete.
 */
public abstract class XmlStreamBase extends DefaultHandler
{
	/** The attributes of the element being started. */
	protected static class ElementAttributes
	{
		private final Attributes attributes;

		ElementAttributes(Attributes attributes)
		{
			this.attributes = attributes;
		}

		public int getCount()
		{
			return attributes.getLength();
		}

		public String getName(int index)
		{
			return attributes.getQName(index);
		}

		public String getValue(int index)
		{
			return attributes.getValue(index);
		}
	}

	protected final RequestContext context;
	protected final XmlRecordWriter recordBuilder;
	protected String currentPath = "";
	protected String elementName = "";
	protected String text = "";
	protected ElementAttributes attributes;
	protected Exception error;
	protected boolean includeAttributes = true;
	protected boolean isNil;
	protected boolean virtualRoot;
	protected String keyValue;
	private final StringBuilder chars = new StringBuilder();

	public XmlStreamBase(RequestContext rc) throws ApiException
	{
		context = rc;
		recordBuilder = new XmlRecordWriter(rc, rc.getOption("XPath"));
	}

	/**
	 * Reads the whole document and then finishes the stream.
	 */
	public void parse(InputStream in) throws ApiException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(in, this);
		}
		catch (Exception ex)
		{
			throw new ApiException("XmlStream", "The XML could not be read: " + ex.getMessage(), ex);
		}
		finish();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		attributes = new ElementAttributes(atts);
		isNil = "true".equals(atts.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
		chars.setLength(0);
		startElement(uri, localName, qName, false);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		chars.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		text = chars.toString().trim();
		chars.setLength(0);
		endElement(uri, localName, qName, false);
	}

	public void startElement(String uri, String localName, String qName, boolean useKey)
	{
		elementName = qName;
		currentPath = currentPath + "/" + qName;
	}

	/**
	 * Ends the element; the end of an element at the record path completes a record.
	 */
	public void endElement(String uri, String localName, String qName, boolean useKey)
	{
		try
		{
			if (recordBuilder.hasRecordPath() && currentPath.equals(recordBuilder.getRecordPath()))
				recordComplete();
		}
		catch (Exception ex)
		{
			error = ex;
		}
		currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
		text = "";
	}

	/**
	 * Commits the record built so far as a row of the context.
	 */
	protected void recordComplete() throws ApiException
	{
		context.acceptRow();
	}

	/**
	 * Raises the first error met while reading.
	 */
	public void finish() throws ApiException
	{
		if (error != null)
			throw error instanceof ApiException ? (ApiException) error : new ApiException("XmlStream", error.getMessage(), error);
	}

	public abstract Hashtable<String, String> getColumns() throws ApiException;

	public abstract Hashtable<String, String> getCompositePaths() throws ApiException;

	public abstract Hashtable<String, String> getPathMap() throws ApiException;

	public abstract void setElementMap(Hashtable ht) throws ApiException;

	protected abstract void resetRecord() throws ApiException;

	protected abstract void onKey(String key) throws ApiException;

	protected abstract void completeElement(String uri, String localName, String qName, boolean useKey) throws ApiException;
}
