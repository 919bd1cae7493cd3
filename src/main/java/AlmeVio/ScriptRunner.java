package AlmeVio;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the table (.RSD) and procedure (.RSB) scripts of ProcedureRegistry and returns the rows
 * they push.
 * <p>
 * A script is an rsb:script element. Its statements run in order; a nested rsb:script with a
 * method attribute runs only for that method (GET, POST, MERGE, DELETE, GETDELETED), one without
 * always. Rows live in named items: "_input" holds the caller's input, rsb:set creates others,
 * and rsb:call names the rows of its op with output= (or out=). An unqualified name means the
 * current item: "_input" at the top, the op's row inside a call.
 * <ul>
 * <li>rsb:set attr="[item.]name[#N]" [item=] value=: sets a value; "_connection._x" keeps it on
 * the connection.</li>
 * <li>rsb:unset item= | attr=: drops an item or a value.</li>
 * <li>rsb:call op= [input=] [output=|out=]: runs the op on a copy of the input item, then its
 * body once for each row the op commits, with that row as the current item.</li>
 * <li>rsb:push [item=] | op= [input=]: pushes a copy of the item, or each row the op commits.</li>
 * <li>rsb:check attr=: runs its body when the value is not empty.</li>
 * <li>rsb:enum attr= | list= [separator=]: runs its body for each value of an attribute or of a
 * separated list, with [_value] and [_index] (from 1, as in "name#N").</li>
 * <li>rsb:first: runs its body for the first row of the enclosing call only.</li>
 * </ul>
 * Values may hold expressions "[name]", "[item.name]", "[item.name#[_index]]" and
 * "[name | def('x')]" or another formatter of FunctionRegistry ("[name | splittoken(',', 2)]"); a
 * missing value reads as empty.
 */
public class ScriptRunner {
    private static final String OP_PREFIX = "salesforceado";
    private static final String REGISTRY_GROUP = ".SALESFORCEADOOPS.";
    private static final String CONNECTION_ITEM = "_connection";

    /**
     * The op classes by "<provider>.SALESFORCEADOOPS." + the upper-cased name after
     * "salesforceado", as AggregateFunctions.classRegistry keeps them.
     */
    private final Hashtable<String, Class> registry;

    public ScriptRunner(Hashtable<String, Class> registry) {
        this.registry = registry;
    }

    /**
     * Runs a script for a method. The "_input" item holds a copy of the input, with the defaults
     * of the script's rsb:info inputs filled in; a required input that is missing is an error.
     * The ops run in contexts under the given one and read the "connection" and "query" from it.
     */
    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws ApiException {
        Element root = parse(script);
        DatabaseObject in = copy(input);
        for (DatabaseObject declaration : info(root)) {
            String name = declaration.getValue("name");
            if (!"input".equals(declaration.getValue("kind")) || "*".equals(name) || in.getCount(name) > 0) {
                continue;
            }
            if (declaration.getValue("default") != null) {
                in.putValue(name, declaration.getValue("default"));
            } else if ("true".equalsIgnoreCase(declaration.getValue("required"))) {
                throw new ScriptException("rsb:info", "The input '" + name + "' is required.");
            }
        }
        Run run = new Run(method, context != null ? context : new OpContext(null, new DatabaseObject(), null));
        run.items.put("_input", in);
        run.current = in;
        run.block(root);
        return run.results;
    }

    /**
     * The declarations of a script's rsb:info: first a row of kind "info" (title, desc, other:*),
     * then one row per attr (a table column), input or output, of that kind, with the element's
     * attributes as written ("xs:type", "required", "default", "values", "columnsize",
     * "other:filterable", ...). "description" is given as "desc"; a name written "Name#" (an
     * input that takes several values) is given as "Name" with multiple=true.
     */
    public static List<DatabaseObject> info(String script) throws ApiException {
        return info(parse(script));
    }

    private static List<DatabaseObject> info(Element root) {
        List<DatabaseObject> rows = new Vector<DatabaseObject>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "info".equals(localName(n))) {
                rows.add(declaration("info", (Element) n));
                for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling()) {
                    if (d instanceof Element) {
                        rows.add(declaration(localName(d), (Element) d));
                    }
                }
            }
        }
        return rows;
    }

    private static DatabaseObject declaration(String kind, Element element) {
        DatabaseObject row = new DatabaseObject();
        row.putValue("kind", kind);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            row.putValue(name.equals("description") ? "desc" : name, attribute.getNodeValue());
        }
        String name = row.getValue("name");
        if (name != null && name.length() > 1 && name.endsWith("#")) {
            row.putValue("name", name.substring(0, name.length() - 1));
            row.putValue("multiple", "true");
        }
        return row;
    }

    /**
     * Parses without namespaces: the scripts use the xs: and other: prefixes without declaring
     * them, so elements and attributes are matched by their written names.
     */
    private static Element parse(String script) throws ScriptException {
        if (script == null) {
            throw new ScriptException("rsb:script", "There is no script to run.");
        }
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(new InputSource(new StringReader(script))).getDocumentElement();
        } catch (Exception e) {
            throw new ScriptException("rsb:script", "The script is not well-formed: " + e.getMessage(), e);
        }
        if (!"script".equals(localName(root))) {
            throw new ScriptException("rsb:script", "A script must start with rsb:script, not " + root.getNodeName() + ".");
        }
        return root;
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private SchemaCreator2 createOperation(String element, String op) throws ScriptException {
        Class type = null;
        if (op.regionMatches(true, 0, OP_PREFIX, 0, OP_PREFIX.length())) {
            String key = REGISTRY_GROUP + op.substring(OP_PREFIX.length()).toUpperCase(Locale.ROOT);
            for (String registered : registry.keySet()) {
                if (registered.endsWith(key)) {
                    type = registry.get(registered);
                }
            }
        } else if (op.equalsIgnoreCase("coreClearMetadataCache")) {
            type = ClearMetadataCacheOperation.class;
        } else if (op.equalsIgnoreCase("coreInstallLicense")) {
            type = InstallLicenseOperation.class;
        }
        if (type == null) {
            throw new ScriptException(element, "The operation [" + op + "] is not registered.");
        }
        try {
            return (SchemaCreator2) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ScriptException(element, "The operation [" + op + "] cannot be created: " + e, e);
        }
    }

    /**
     * A copy of a row; each multi-valued attribute gets a list of its own.
     */
    private static DatabaseObject copy(DatabaseObject row) {
        DatabaseObject copy = new DatabaseObject();
        if (row == null) {
            return copy;
        }
        for (String name : row.getNames("*:*")) {
            int count = row.getCount(name);
            if (count == 1) {
                copy.putValue(name, row.getValue(name, 0));
            } else if (count > 1) {
                Vector<String> values = new Vector<String>();
                for (int i = 0; i < count; i++) {
                    values.add(row.getValue(name, i));
                }
                copy.setAttribute(name, values);
            }
        }
        return copy;
    }

    /**
     * Sets a value; "name#N" sets the N-th value (from 1) and keeps the others.
     */
    private static void put(DatabaseObject row, String name, String value) {
        int hash = name.lastIndexOf('#');
        int index = hash > 0 && name.substring(hash + 1).matches("\\d{1,4}") ? Integer.parseInt(name.substring(hash + 1)) : 0;
        if (index < 1) {
            row.putValue(name, value);
            return;
        }
        name = name.substring(0, hash);
        Vector<String> values = new Vector<String>();
        for (int i = 0; i < Math.max(index, row.getCount(name)); i++) {
            values.add(row.getValue(name, i));
        }
        values.set(index - 1, value);
        row.setAttribute(name, values.size() == 1 ? value : values);
    }

    /**
     * "item.name" as {item, name}; a name without an item as {null, name}.
     */
    private static String[] reference(String name) {
        int dot = name.indexOf('.');
        return dot > 0 ? new String[] { name.substring(0, dot), name.substring(dot + 1) } : new String[] { null, name };
    }

    /**
     * The position of the ']' that closes the '[' at open; quoted text inside does not count.
     */
    private static int closing(String text, int open) throws ScriptException {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }
        throw new ScriptException("rsb:script", "The expression in \"" + text + "\" is not closed.");
    }

    /**
     * Splits an expression at the separators ('|', or ',' between arguments) that stand outside
     * brackets and quotes.
     */
    private static List<String> pipes(String body, char separator) {
        List<String> parts = new Vector<String>();
        int depth = 0;
        int start = 0;
        char quote = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(body.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(body.substring(start));
        return parts;
    }

    /**
     * The state of one run: its items, the current item, the enum values and the rows pushed.
     */
    private class Run {
        private final String method;
        private final OpContext context;
        private final Hashtable<String, DatabaseObject> items = new Hashtable<String, DatabaseObject>();
        private final List<DatabaseObject> results = new Vector<DatabaseObject>();
        private DatabaseObject current;
        private int callRow;
        private String enumValue;
        private String enumIndex;

        Run(String method, OpContext context) {
            this.method = method;
            this.context = context;
        }

        void block(Element parent) throws ApiException {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    statement((Element) n);
                }
            }
        }

        private void statement(Element e) throws ApiException {
            String name = localName(e);
            if (name.equals("info")) {
                return;
            } else if (name.equals("script")) {
                String only = e.getAttribute("method");
                if (only.length() == 0 || only.equalsIgnoreCase(method)) {
                    block(e);
                }
            } else if (name.equals("set")) {
                set(e);
            } else if (name.equals("unset")) {
                unset(e);
            } else if (name.equals("check")) {
                String value = lookup(evaluate(e.getAttribute("attr")));
                if (value != null && value.length() > 0) {
                    block(e);
                }
            } else if (name.equals("call")) {
                call(e);
            } else if (name.equals("push")) {
                push(e);
            } else if (name.equals("enum")) {
                enumerate(e);
            } else if (name.equals("first")) {
                if (callRow == 0) {
                    block(e);
                }
            } else {
                throw new ScriptException("rsb:" + name, "The script element " + e.getNodeName() + " is not supported.");
            }
        }

        /**
         * The target of a set or unset: the item named by item= or by the "item." part of attr=,
         * created when create is true; else the current item. {item, name}.
         */
        private String[] target(Element e) {
            String item = evaluate(e.getAttribute("item"));
            String attr = evaluate(e.getAttribute("attr"));
            return item.length() > 0 || attr.length() == 0 ? new String[] { item, attr } : reference(attr);
        }

        private DatabaseObject row(String item, boolean create) {
            if (item == null || item.length() == 0) {
                return current;
            }
            DatabaseObject row = items.get(item.toLowerCase());
            if (row == null && create) {
                row = new DatabaseObject();
                items.put(item.toLowerCase(), row);
            }
            return row;
        }

        private void set(Element e) throws ApiException {
            String[] target = target(e);
            String value = evaluate(e.getAttribute("value"));
            if (CONNECTION_ITEM.equalsIgnoreCase(target[0])) {
                Object connection = context.getObject("connection");
                if (!(connection instanceof ConnectionInfo)) {
                    throw new ScriptException("rsb:set", "There is no connection to keep " + target[1] + " on.");
                }
                ((ConnectionInfo) connection).set(target[1], value);
            } else {
                put(row(target[0], true), target[1], value);
            }
        }

        private void unset(Element e) {
            String[] target = target(e);
            if (target[1].length() == 0) {
                items.remove(target[0].toLowerCase());
            } else if (row(target[0], false) != null) {
                row(target[0], false).putValue(target[1], null);
            }
        }

        private DatabaseObject item(Element e, String attribute) throws ScriptException {
            String name = e.getAttribute(attribute);
            DatabaseObject row = row(name, false);
            if (row == null) {
                throw new ScriptException(e.getNodeName(), "The item '" + name + "' does not exist.");
            }
            return row;
        }

        private void call(Element e) throws ApiException {
            List<DatabaseObject> rows = invoke(e, item(e, "input"));
            String out = e.hasAttribute("output") ? e.getAttribute("output") : e.getAttribute("out");
            out = out.length() == 0 ? "_out" : out.toLowerCase();
            DatabaseObject outer = current;
            int outerRow = callRow;
            for (int i = 0; i < rows.size(); i++) {
                current = rows.get(i);
                callRow = i;
                items.put(out, current);
                block(e);
            }
            current = outer;
            callRow = outerRow;
        }

        private void push(Element e) throws ApiException {
            if (e.hasAttribute("op")) {
                results.addAll(invoke(e, item(e, "input")));
            } else {
                results.add(copy(item(e, "item")));
            }
        }

        /**
         * Runs the element's op on a copy of the input row; returns the rows it commits.
         */
        private List<DatabaseObject> invoke(Element e, DatabaseObject input) throws ApiException {
            SchemaCreator2 operation = createOperation(e.getNodeName(), e.getAttribute("op"));
            final List<DatabaseObject> rows = new Vector<DatabaseObject>();
            operation.execute(new OpContext(context, copy(input), new ResultListener() {
                public void addResponse(OutputRow response) {
                    rows.add((DatabaseObject) response);
                }
            }));
            return rows;
        }

        private void enumerate(Element e) throws ApiException {
            Vector<String> texts = new Vector<String>();
            if (e.hasAttribute("list")) {
                String list = evaluate(e.getAttribute("list"));
                if (list.length() > 0) {
                    texts.add(list);
                }
            } else {
                String[] ref = reference(evaluate(e.getAttribute("attr")));
                DatabaseObject row = row(ref[0], false);
                for (int i = 0; row != null && i < row.getCount(ref[1]); i++) {
                    String value = row.getValue(ref[1], i);
                    texts.add(value == null ? "" : value);
                }
            }
            String separator = e.getAttribute("separator");
            Vector<String> values = new Vector<String>();
            for (String text : texts) {
                if (separator.length() == 0) {
                    values.add(text);
                } else {
                    for (String value : text.split(Pattern.quote(separator), -1)) {
                        values.add(value);
                    }
                }
            }
            String outerValue = enumValue;
            String outerIndex = enumIndex;
            for (int i = 0; i < values.size(); i++) {
                enumValue = values.get(i);
                enumIndex = String.valueOf(i + 1);
                block(e);
            }
            enumValue = outerValue;
            enumIndex = outerIndex;
        }

        /**
         * A value by name: "_value" and "_index" of the innermost enum, "item.name", or a name of
         * the current item. Null when there is none.
         */
        private String lookup(String name) {
            if (name.equalsIgnoreCase("_value")) {
                return enumValue;
            }
            if (name.equalsIgnoreCase("_index")) {
                return enumIndex;
            }
            String[] ref = reference(name);
            DatabaseObject row = row(ref[0], false);
            return row == null || ref[1].length() == 0 ? null : row.getValue(ref[1]);
        }

        /**
         * Replaces each [expression] in a text by its value.
         */
        private String evaluate(String text) throws ScriptException {
            if (text.indexOf('[') < 0) {
                return text;
            }
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '[') {
                    out.append(c);
                    continue;
                }
                int end = closing(text, i);
                List<String> parts = pipes(text.substring(i + 1, end), '|');
                String value = lookup(evaluate(parts.get(0).trim()));
                for (int k = 1; k < parts.size(); k++) {
                    value = format(value, parts.get(k).trim());
                }
                if (value != null) {
                    out.append(value);
                }
                i = end;
            }
            return out.toString();
        }

        /**
         * Applies a formatter: def('x') gives x for an empty value, any other name the formatter
         * FunctionRegistry holds under it, given the arguments.
         */
        private String format(String value, String formatter) throws ScriptException {
            int open = formatter.indexOf('(');
            String name = (open < 0 ? formatter : formatter.substring(0, open)).trim();
            int close = formatter.lastIndexOf(')');
            String arg = open < 0 || close < open ? "" : formatter.substring(open + 1, close).trim();
            if (!name.equalsIgnoreCase("def")) {
                List<String> params = new Vector<String>();
                for (String a : arg.length() == 0 ? new Vector<String>() : pipes(arg, ',')) {
                    params.add(argument(a.trim()));
                }
                return FunctionRegistry.format(name, value == null ? "" : value, params.toArray(new String[0]));
            }
            if (value != null && value.length() > 0) {
                return value;
            }
            return argument(arg);
        }

        /**
         * A formatter's argument: quoted text as it stands, else its expressions evaluated.
         */
        private String argument(String arg) throws ScriptException {
            if (arg.length() > 1 && (arg.charAt(0) == '\'' || arg.charAt(0) == '"') && arg.endsWith(arg.substring(0, 1))) {
                return arg.substring(1, arg.length() - 1);
            }
            return evaluate(arg);
        }
    }
}
