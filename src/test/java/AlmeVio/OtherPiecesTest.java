package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import listsstub.ListsStandIn;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event adapters, the group-row renderer and the server-side pieces. */
class OtherPiecesTest {

  @Test
  void adaptersForwardOnlyWhileNotSuppressedOrClosed() {
    List<String> seen = new ArrayList<>();
    ListenerBridge bridge = new ListenerBridge(null);
    RuntimeState state = new RuntimeState();
    bridge.setListener(state);
    bridge.delegate = (source, flag, counter, text, detail) -> seen.add(source + " " + flag + " " + counter);
    bridge.onEvent("a", "c", "id", 1, "v", 7, "m");
    bridge.onEvent("b", "c", "id", 2, "v", 8, "m");
    state.suppressed = true;
    bridge.onSimpleEvent("c", "c", "id", 1);
    state.suppressed = false;
    bridge.onSimpleEvent("d", "c", "id", 1);
    assertTrue(bridge.isActive());
    state.close();
    assertFalse(bridge.isActive());

    ForwardingListener forward = new ForwardingListener(null);
    forward.target = (source, flag, counter, text, detail) -> seen.add(source + " " + flag + " " + text);
    forward.onNotification("e", "act", "t", "ns", 1, "s", "desc", 5, "loc", false);
    assertFalse(forward.isActive());
    assertEquals(List.of("a true 7", "b false 8", "d true 0", "act true desc"), seen);
  }

  @Test
  void groupRowsArePaintedGreyAndNeverSelected() {
    Vector<Object> rows = new Vector<>(List.of(new TableRows.GroupRow("Connection"), "User"));
    JTable table = new JTable(new Object[][] {{"Connection"}, {"User"}}, new Object[] {"Property"});
    table.setSelectionBackground(java.awt.Color.BLUE);
    HighlightCellRenderer renderer = new HighlightCellRenderer(new TableRows(rows));
    assertEquals(0xF5F5F5, paint(renderer, table, 0) & 0xFFFFFF);
    assertEquals(table.getBackground().getRGB(), paint(renderer, table, 1));
  }

  /** Renders a selected cell of the row into an image and returns a pixel of its background. */
  private static int paint(HighlightCellRenderer renderer, JTable table, int row) {
    java.awt.Component cell = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), row == 0, false, row, 0);
    cell.setSize(80, 16);
    BufferedImage image = new BufferedImage(80, 16, BufferedImage.TYPE_INT_RGB);
    cell.paint(image.getGraphics());
    return image.getRGB(78, 14);
  }

  @Test
  void servedRequestIsCopiedIntoARowAndItsHeadersIntoTheStore() throws Exception {
    ODataRequest odata = new ODataRequest();
    odata.getParams().setParam("@wsdl", "");
    HttpConnection connection = new HttpConnection();
    List<Object> seen = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/odata/", exchange -> {
      HttpContext.setCurrent(new HttpContext(exchange));
      new ODataRequestWriter().buildRequestData(odata, HttpContext.current().getRequest(), true);
      HttpHeaderStore store = new HttpHeaderStore(connection);
      seen.add(store.getNames("x-*", false));
      seen.add(store.getValue("X-Trace", false));
      store.setValue("Content-Type", "application/json");
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
      HttpContext.setCurrent(null);
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/odata/Accounts?$top=5&$filter=a%20eq%201&$filter=b&$count&x=1";
      HttpResponse<Void> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/json; charset=utf-8").header("X-Trace", "t1")
          .POST(HttpRequest.BodyPublishers.ofString("{\"Name\":\"\u00c5s\"}")).build(), HttpResponse.BodyHandlers.discarding());
      assertEquals("application/json", answer.headers().firstValue("Content-Type").orElse(null));
    } finally {
      server.stop(0);
    }
    DatabaseObject row = odata.getRows().get(0);
    assertEquals("/Accounts", row.get("odata:path"));
    assertEquals("true", row.get("odata:wsdl"));
    assertEquals("", odata.response.body);
    assertNull(odata.getParams().getParam("@wsdl"));
    assertEquals("{\"Name\":\"\u00c5s\"}", row.get("json:postdata"));
    assertTrue(row.get("odata:link").endsWith("/odata/Accounts?$top=5&$filter=a%20eq%201&$filter=b&$count&x=1"));
    assertEquals("5", row.get("odata:top"));
    assertEquals("a eq 1", row.get("odata:filter"));
    assertEquals("b", row.get("odata:filter#"));
    assertEquals("", row.get("odata:count"));
    assertNull(row.get("odata:x"));
    assertEquals(List.of(List.of("X-trace"), "t1"), seen);
    assertEquals("application/json", connection.request.contentType);
  }

  @Test
  void fileFeedGivesItsItemsAsRowsAndFailsWithItsOwnCodes(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("news.xml"), "<rss><channel><title>T</title><item><title>One</title><link>http://a/1</link></item>"
        + "<item><title>Two</title></item></channel></rss>");
    Files.writeString(dir.resolve("bad.xml"), "<rss><item>");
    List<DatabaseObject> rows = new ArrayList<>();
    OpContext context = new OpContext(null, new DatabaseObject(), row -> rows.add((DatabaseObject) row));
    FileFeed feed = new FileFeed("file://" + dir + "/");
    feed.setFileName("news.xml");
    feed.load(context, false);
    assertEquals(2, rows.size());
    assertEquals("http://a/1", rows.get(0).get("link"));
    assertEquals("Two", rows.get(1).get("title"));
    feed.setFileName("bad.xml");
    assertEquals("rsb:feed", assertThrows(ApiException.class, () -> feed.load(context, false)).getCode());
    feed.setFileName("none.xml");
    assertEquals("rsb:call", assertThrows(ApiException.class, () -> feed.load(context, false)).getCode());
  }

  private static Map<String, String> item(String title, String status) {
    Map<String, String> item = new LinkedHashMap<>(Map.of("Title", title));
    if (status != null) item.put("Status", status);
    return item;
  }

  @Test
  void listsClientPagesThroughItemsAndRunsBatches() throws Exception {
    List<Map<String, String>> tasks = new ArrayList<>(List.of(item("A", "Open"), item("B", null), item("C", null)));
    ListsStandIn server = new ListsStandIn(new LinkedHashMap<>(Map.of("Tasks", tasks)), "ann", "pw");
    List<String> seen = new ArrayList<>();
    ListsClient lists = new ListsClient(new ListsListener() {
      public void onItem(int index, String id, String title, String created) { seen.add(id + " " + title); }
      public void onStatus(String message) {}
      public void onProgress(int code, String message) {}
    }, null);
    try {
      for (String[] p : new String[][] {{"URL", server.getUrl()}, {"User", "ann"}, {"Password", "pw"}, {"RowLimit", "2"}, {"EscapeXML", "true"}}) {
        lists.getProperty(new PropertyRequest(p[0], p[1]));
      }
      lists.setListName("Tasks");
      lists.getListItems();
      assertEquals("Paged=TRUE&p_ID=2", lists.getPagingToken());
      lists.getListItems();
      assertEquals("", lists.getPagingToken());
      assertEquals(List.of("1 A", "2 B", "3 C"), seen);
      assertEquals("Open", lists.getItemField(0, "status"));

      ListItem added = new ListItem();
      added.addField();
      added.setFieldName("Title");
      added.setFieldValue("D & <E>");
      lists.getItems().clear();
      lists.getItems().add(added);
      lists.newItem();
      assertEquals("D & <E>", tasks.get(3).get("Title"));
      assertEquals("4 D & <E>", seen.get(3));

      added.selectField(0);
      added.setFieldName("ID");
      added.setFieldValue("99");
      assertEquals(904, assertThrows(DecodeException.class, lists::updateItem).getCode());
      lists.setListName("");
      assertEquals(903, assertThrows(DecodeException.class, lists::deleteItem).getCode());
      lists.setListName("Nope");
      assertTrue(assertThrows(DecodeException.class, lists::getListItems).getMessage().contains("List does not exist."));
    } finally {
      server.stop();
    }
  }
}
