package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the SOQL of the "query" input through the service's query call (queryAll when ArchiveMode
 * is set), with the batchsize input as the page size. The answer is read by SoapResultParser:
 * one committed row per record, the columns read under their names in the SOQL select list
 * (Name, Account.Name, Contacts_LastName, an aggregate's alias) and renamed by the "aliasmapping"
 * input (key=alias;...); the locator of the next page goes to the context's page provider.
 */
public class QueryOperation extends SalesforceConnector implements SchemaCreator2 {

  public void execute(RequestContext context) throws ApiException {
    requestContext = context;
    ensureSession(context);
    String[] names = columnNames(context.getValue("query"), null);
    final String[] output = columnNames(context.getValue("query"), context.getValue("aliasmapping"));
    if (context.getCount("passthroughoutputcols") == 0 && !PlatformUtils.toBoolean(context.getValue("passthroughbasiccount"), false)) {
      for (int i = 0; i < names.length; i++) {
        context.getCurrentRow().setIndexed("passthroughoutputcols", names[i], i);
      }
    } else {
      names = output;
    }
    HttpRequest http = new HttpRequest(context);
    http.setUrl(serverUrl);
    http.setContentType("text/xml; charset=utf-8");
    http.setHeader("SOAPAction", "\"\"");
    String answer = http.sendRequest(envelope(context));
    boolean parents = PlatformUtils.toBoolean(context.getValue("IsC2pInnerJoin"), false);
    boolean children = PlatformUtils.toBoolean(context.getValue("IsP2cInnerJoin"), false);
    requestContext = rows(context, parents, children, names, output);
    createOutputReader().parse(answer);
  }

  /**
   * A context that renames the columns read under their SOQL names to their aliases and, for an
   * inner join, passes on only the rows whose joined records are there: the parent's (Rel.Id)
   * for a join from a child to its parent, a subquery record's (Rel_Object.Id) for a join from a
   * parent to its children.
   */
  private static RequestContext rows(final RequestContext context, boolean parents, boolean children,
      final String[] names, final String[] output) throws ApiException {
    final ArrayList<String> joined = new ArrayList<String>();
    SoqlSelect top = new SoqlSchemaParser().parse(context.getValue("query"));
    top.items.removeIf(item -> item instanceof SoqlSelect);
    ArrayList<String> own = new ArrayList<String>();
    addNames(top, "", own, new int[1]);
    for (String name : names) {
      boolean subquery = !own.contains(name);
      if (name.indexOf('.') > 0 && name.toLowerCase().endsWith(".id") && (subquery ? children : parents)) {
        joined.add(name);
      }
    }
    return ((OpContext) context).child(new ResultListener() {
      public void addResponse(OutputRow row) throws ApiException {
        for (String name : joined) {
          if (PlatformUtils.isBlank(row.getValue(name))) {
            return;
          }
        }
        HashMap columns = ((DatabaseObject) row).getColumnIndexMap();
        for (int i = 0; i < names.length; i++) {
          Object at = names[i].equals(output[i]) ? null : columns.remove(names[i]);
          if (at != null) {
            columns.put(output[i], at);
          }
        }
        context.setCurrentRow((DatabaseObject) row);
        context.acceptRow();
      }
    });
  }

  /** The body of the call: query, queryAll, or queryMore here. */
  protected String buildCall(RequestContext context) {
    String method = PlatformUtils.toBoolean(context.getValue("ArchiveMode"), false) ? "queryAll" : "query";
    return "<" + method + "><queryString>" + PlatformUtils.escapeXml(context.getValue("query")) + "</queryString></" + method + ">";
  }

  private String envelope(RequestContext context) {
    String batch = context.getValue("batchsize");
    return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:enterprise.soap.sforce.com\">"
        + "<soapenv:Header><SessionHeader><sessionId>" + sessionId + "</sessionId></SessionHeader>"
        + (PlatformUtils.isBlank(batch) ? "" : "<QueryOptions><batchSize>" + PlatformUtils.escapeXml(batch) + "</batchSize></QueryOptions>")
        + "</soapenv:Header><soapenv:Body>" + buildCall(context) + "</soapenv:Body></soapenv:Envelope>";
  }

  /**
   * The column of each item of a SOQL select list: a field by its path without the queried
   * object's name, a function by its alias (else expr0, expr1, ...), the fields of a child
   * sub-select as relationship_field. Names the alias map lists take the alias.
   */
  static String[] columnNames(String soql, String aliasMap) throws ApiException {
    ArrayList<String> names = new ArrayList<String>();
    SoqlSelect select = new SoqlSchemaParser().parse(soql);
    int[] expr = {0};
    addNames(select, "", names, expr);
    String[] map = PlatformUtils.split(PlatformUtils.nullToDefault(aliasMap, ""), false, ";");
    for (int i = 0; i < names.size(); i++) {
      for (String entry : map) {
        int eq = entry.indexOf('=');
        String alias = eq > 0 ? entry.substring(eq + 1) : "";
        if (alias.length() > 0 && !alias.equals("null") && entry.substring(0, eq).equalsIgnoreCase(names.get(i))) {
          names.set(i, alias);
        }
      }
    }
    return names.toArray(new String[names.size()]);
  }

  private static void addNames(SoqlSelect select, String prefix, ArrayList<String> names, int[] expr) {
    String object = select.from.isEmpty() ? "" : select.from.get(0).getName();
    for (Object item : select.items) {
      if (item instanceof FieldReference) {
        String[] path = ((FieldReference) item).path;
        int start = path.length > 1 && path[0].equalsIgnoreCase(object) ? 1 : 0;
        StringBuilder n = new StringBuilder();
        for (int i = start; i < path.length; i++) {
          n.append(i > start ? "." : "").append(path[i]);
        }
        names.add(prefix + n);
      } else if (item instanceof FunctionCall) {
        FunctionCall f = (FunctionCall) item;
        names.add(prefix + (f.alias != null ? f.alias : f.isAggregate() ? "expr" + expr[0]++ : f.arguments.isEmpty() ? f.name : f.arguments.get(0).getName()));
      } else if (item instanceof SoqlSelect) {
        SoqlSelect sub = (SoqlSelect) item;
        addNames(sub, prefix + (sub.from.isEmpty() ? "" : sub.from.get(0).getName()) + "_", names, expr);
      }
    }
  }
}
