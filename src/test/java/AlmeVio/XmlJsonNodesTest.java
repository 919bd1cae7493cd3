package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** XML attributes and text values, JSON nodes, and the flattening XML stream. */
class XmlJsonNodesTest {

  static class Node extends JsonElement<Node> {
    Node(int nodeType, String name, String value, int valueType) throws ConnectorException {
      super(nodeType, name, value, valueType);
    }

    public Node copyChild(Node child) throws ConnectorException {
      return new Node(child.getNodeType(), child.getName(), child.getValue(), child.getValueType());
    }
  }

  @Test
  void nodesBuildAndPrint() throws Exception {
    StringBuilder json = new StringBuilder();
    new Node(JsonElement.NODE_TYPE_DEFAULT, null, "say \"hi\"\n\u00e9", JsonElement.VALUE_TYPE_STRING).appendTo(json);
    new Node(JsonElement.NODE_TYPE_DEFAULT, "n", "TRUE", JsonElement.VALUE_TYPE_LOWERCASE).appendTo(json);
    new Node(JsonElement.NODE_TYPE_ARRAY, "n", "5", JsonElement.VALUE_TYPE_NULL).appendTo(json);
    assertEquals("\"say \\\"hi\\\"\\n\u00e9\"truenull", json.toString());
    ConnectorException bad = assertThrows(ConnectorException.class, () -> new Node(JsonElement.NODE_TYPE_COUNT, "n", "", 0));
    assertEquals("JsonElement Error", bad.getCode());

    Attribute attr = new Attribute("lang", "urn:x", "xml", "say \"hi\"");
    assertEquals("xml:lang='say \"hi\"'", attr.toString());
    assertTrue(attr.equals("xml:lang") && attr.equals("lang") && !attr.equals("x:lang"));
    assertEquals(attr, new Attribute("lang", "urn:x", "other", ""));
    assertEquals("lang", ((Attribute) attr.clone()).getName());

    TextValue text = new TextValue("name", "h\u00e9llo".getBytes("UTF-8"), 1);
    text.appendText("!");
    assertEquals("\u00e9llo!", text.getText());
    assertArrayEquals("\u00e9".getBytes("UTF-8"), text.getBytes(0, 2));
  }

  @Test
  void repeatedElementsFlattenIntoPathValueRows() throws Exception {
    DatabaseObject input = new DatabaseObject();
    input.set("XPath", "/feed/entry");
    List<DatabaseObject> rows = new ArrayList<>();
    FlattenXmlStream stream = new FlattenXmlStream(new OpContext(null, input, row -> rows.add((DatabaseObject) row)));
    stream.setMaxItems(2);
    stream.parse(new ByteArrayInputStream(("<feed><entry id='1'><title>A</title><tag>x</tag><tag>y</tag><tag>z</tag>"
        + "<author><name>Ann</name></author></entry><entry id='2'><title>B</title></entry></feed>").getBytes()));
    assertEquals(2, rows.size());
    DatabaseObject first = rows.get(0);
    assertEquals("1", first.get("@id"));
    assertEquals("A", first.get("title"));
    assertEquals("x\r\ny\r\nz", first.get("tag"));
    assertEquals("x", first.get("tag[0]"));
    assertEquals("y", first.get("tag[1]"));
    assertNull(first.get("tag[2]"));
    assertEquals("Ann", first.get("author/name"));
    assertEquals("B", rows.get(1).get("title"));
    assertEquals("/feed/entry/author/name", stream.getColumns().get("author/name"));
    assertEquals("", stream.getCompositePaths().get("/feed/entry/tag"));

    ApiException refused = assertThrows(ApiException.class, () -> stream.setElementMap(new Hashtable()));
    assertEquals("XmlStreamFlatten", refused.getCode());
  }
}
