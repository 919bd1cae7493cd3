package listsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for a list service's SOAP web service (the SharePoint Lists.asmx layout) on
 * 127.0.0.1: GetListItems pages through a list's items (rowLimit, the Paging position it
 * answered), and UpdateListItems runs a Batch of New, Update and Delete methods on them. Its lists
 * live in memory, given by the caller; each item is a map of field name to value with its ID. A
 * request needs HTTP Basic credentials of its one user; an unknown list is a SOAP fault.
 */
public class ListsStandIn {
    private static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";
    private final Map<String, List<Map<String, String>>> lists;
    private final String credentials;
    private final HttpServer server;
    private int nextId = 1;

    public ListsStandIn(Map<String, List<Map<String, String>>> lists, String user, String password) throws IOException {
        this.lists = lists;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (List<Map<String, String>> items : lists.values()) {
            for (Map<String, String> item : items) {
                item.put("ID", String.valueOf(nextId++));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/_vti_bin/Lists.asmx", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/_vti_bin/Lists.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = (Element) request.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
            String method = call.getLocalName();
            List<Map<String, String>> items = lists.get(text(call, "listName"));
            if (items == null) {
                throw new IllegalArgumentException("List does not exist.");
            }
            String result = method.equals("GetListItems") ? getListItems(call, items)
                    : method.equals("UpdateListItems") ? updateListItems(call, items) : null;
            if (result == null) {
                throw new IllegalArgumentException("Unknown method " + method + ".");
            }
            answer = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String getListItems(Element call, List<Map<String, String>> items) {
        String limit = text(call, "rowLimit");
        int rowLimit = limit.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(limit);
        NodeList paging = call.getElementsByTagNameNS(NS, "Paging");
        int from = paging.getLength() == 0 ? 0
                : Integer.parseInt(((Element) paging.item(0)).getAttribute("ListItemCollectionPositionNext").replaceAll(".*p_ID=", ""));
        StringBuilder rows = new StringBuilder();
        int count = 0;
        int next = -1;
        for (Map<String, String> item : items) {
            if (Integer.parseInt(item.get("ID")) <= from) continue;
            if (count == rowLimit) {
                next = Integer.parseInt(rows.substring(rows.lastIndexOf("ows_ID=\"") + 8).replaceAll("\".*", ""));
                break;
            }
            rows.append(row(item));
            count++;
        }
        return "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data ItemCount=\"" + count + "\""
                + (next < 0 ? "" : " ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=" + next + "\"") + ">" + rows + "</rs:data></listitems>";
    }

    private String updateListItems(Element call, List<Map<String, String>> items) {
        StringBuilder results = new StringBuilder("<Results xmlns:z=\"#RowsetSchema\">");
        NodeList methods = call.getElementsByTagNameNS(NS, "Method");
        for (int i = 0; i < methods.getLength(); i++) {
            Element method = (Element) methods.item(i);
            Map<String, String> fields = new LinkedHashMap<>();
            NodeList given = method.getElementsByTagNameNS(NS, "Field");
            for (int f = 0; f < given.getLength(); f++) {
                fields.put(((Element) given.item(f)).getAttribute("Name"), given.item(f).getTextContent());
            }
            String cmd = method.getAttribute("Cmd");
            Map<String, String> item = null;
            for (Map<String, String> candidate : items) {
                if (candidate.get("ID").equals(fields.get("ID"))) item = candidate;
            }
            results.append("<Result ID=\"").append(method.getAttribute("ID")).append(',').append(cmd).append("\">");
            if (cmd.equals("New")) {
                item = new LinkedHashMap<>(fields);
                item.put("ID", String.valueOf(nextId++));
                items.add(item);
            } else if (item == null) {
                results.append("<ErrorCode>0x81020016</ErrorCode><ErrorText>Item does not exist.</ErrorText></Result>");
                continue;
            } else if (cmd.equals("Delete")) {
                items.remove(item);
            } else {
                item.putAll(fields);
            }
            results.append("<ErrorCode>0x00000000</ErrorCode>").append(cmd.equals("Delete") ? "" : row(item)).append("</Result>");
        }
        return results.append("</Results>").toString();
    }

    private static String row(Map<String, String> item) {
        StringBuilder row = new StringBuilder("<z:row");
        for (Map.Entry<String, String> field : item.entrySet()) {
            row.append(" ows_").append(field.getKey().replace(" ", "_x0020_")).append("=\"").append(escape(field.getValue())).append('"');
        }
        return row.append(" />").toString();
    }

    private static String text(Element call, String name) {
        NodeList found = call.getElementsByTagNameNS(NS, name);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
