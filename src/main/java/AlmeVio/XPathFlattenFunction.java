/*
 * Flattens an XML string by an XPath: the value is parsed into a DOM, the expression in the first
 * parameter selects a node set, and the value of each node's first child is collected. The
 * collected values go to ConnectorUtils.join with the second parameter as delimiter, or a comma by
 * default. An empty value or no parameters skips parsing and joins an empty list. Any parsing or
 * XPath error becomes a BatchException naming the expression.
 */
package AlmeVio;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathFlattenFunction extends ValueFormatter implements FunctionInfo {
	@Override
	public String getInfo() {
		StringBuilder formatter = new StringBuilder();
		formatter.append("<rsb:info title='[rss:attr | ").append(ConnectorUtils.getFormatterName(this)).append("(xpath[, separator])]' desc='Uses the XPath to flatten an XML string. A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'>");
		formatter.append("<input name='xpath' desc='The XPath used to select the nodes. The value of the nodes selected is output in a token-separated list.' required='true'/>");
		formatter.append("<input name='separator' desc='The optional token used to separate the items in the flattened response. Default is a comma (,).' default=','/>");
		formatter.append("<output desc='Result of adding the specified parameter value to the attribute value.'/></rsb:info>");
		return formatter.toString();
	}

	@Override
	public String formatValue(String value, String[] paramValue) throws ApiException {
		String delimiter = ",";
		Vector responses = new Vector();
		if (!ConnectorUtils.isNullOrEmpty(value) && paramValue.length > 0) {
			if (paramValue.length > 1) {
				delimiter = paramValue[1];
			}
			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs from the input
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The document is parsed from the string itself through a StringReader.
				Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(value)));

				XPath selectFrom = XPathFactory.newInstance().newXPath();

				selectFrom.compile(paramValue[0]).evaluate(doc);
				NodeList nodes = (NodeList)selectFrom.compile(paramValue[0]).evaluate(doc, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					// Only the first child's value is taken: a selected b element containing 1
					// gives "1", while mixed content keeps only the text before the first child
					// element.
					responses.add(nodes.item(i).getFirstChild().getNodeValue());
				}

			} catch (Exception e) {
				throw new BatchException(ConnectorUtils.getMessage(e) + " For xpath = " + paramValue[0]);
			}
		}
		
		Vector rows = new Vector();
		// The values are wrapped as the single element of an outer Vector before joining.
		rows.add(responses);
		return ConnectorUtils.join(rows, delimiter, false);
	}
}
