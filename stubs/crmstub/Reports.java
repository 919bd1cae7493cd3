/*
 * Stand-in for the CRM service's Analytics REST API, used only by tests and local runs: it
 * describes and runs the tabular reports of org-data.xml (GET .../analytics/reports/{id}/describe,
 * GET or POST .../analytics/reports/{id}), computing the rows from the org's records with the
 * stand-in's SOQL. Nothing here talks to the real service.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * The reports: each report element of the data file names an object, its detail columns (column
 * name to a field of the object) and its filters. A run selects the columns' fields of the
 * object's records with the report's filters, or with those of the reportMetadata a POST gives
 * (reportFilters joined by reportBooleanFilter, or by AND; sortBy), and answers the report's
 * metadata and its rows as factMap["T!T"].rows[].dataCells[] with a label and a value each.
 */
final class Reports {
    private static final Pattern PATH = Pattern.compile("/services/data/v\\d+\\.\\d+/analytics/reports/([^/]+)(/describe)?");
    private static final Map<String, String> OPERATORS = Map.of("equals", "=", "notEqual", "!=", "lessThan", "<",
        "greaterThan", ">", "lessOrEqual", "<=", "greaterOrEqual", ">=");

    private final OrgData org;
    private final Soql soql;

    Reports(OrgData org, Soql soql) {
        this.org = org;
        this.soql = soql;
    }

    /** Answers a report's describe or run, asked by the holder of one of the sessions. */
    void answer(HttpExchange ex, Set<String> sessions) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (auth == null || !sessions.contains(auth.replaceFirst("^Bearer\\s+", "").trim())) {
                send(ex, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
                return;
            }
            Element report = m.matches() ? report(m.group(1)) : null;
            if (report == null) {
                send(ex, 404, error("NOT_FOUND", "The requested resource does not exist"));
                return;
            }
            boolean describe = m.group(2) != null;
            Map<?, ?> asked = describe || body.isBlank() ? null : (Map<?, ?>) new Json(body).value();
            send(ex, 200, run(report, asked == null ? null : (Map<?, ?>) asked.get("reportMetadata"), !describe));
        } catch (CrmStandIn.Fault | IllegalArgumentException | ClassCastException e) {
            send(ex, 400, error("BAD_REQUEST", e.getMessage()));
        }
    }

    /** The report element of the data file with this id (15 or 18 characters), or null. */
    private static Element report(String id) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(CrmStandIn.locate("org-data.xml")).getDocumentElement();
            for (Element r : OrgData.children(root, "report")) {
                if (OrgData.id15(r.getAttribute("id")).equals(OrgData.id15(id))) {
                    return r;
                }
            }
            return null;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The report's metadata and, when asked, its rows under the given (else its own) filters. */
    private String run(Element report, Map<?, ?> asked, boolean rows) {
        OrgData.SObject o = org.object(report.getAttribute("object"));
        Map<String, OrgData.Field> columns = new LinkedHashMap<>();
        for (Element c : OrgData.children(report, "column")) {
            columns.put(c.getAttribute("name"), o.field(c.getAttribute("field")));
        }
        List<Map<String, ?>> filters = new ArrayList<>();
        for (Element f : OrgData.children(report, "filter")) {
            filters.add(Map.of("column", f.getAttribute("column"), "operator", f.getAttribute("operator"),
                "value", f.getAttribute("value")));
        }
        Object logic = report.getAttribute("booleanFilter");
        List<?> sorts = List.of();
        if (asked != null) {
            filters = asked.get("reportFilters") == null ? List.of() : (List<Map<String, ?>>) asked.get("reportFilters");
            logic = asked.get("reportBooleanFilter");
            sorts = asked.get("sortBy") == null ? List.of() : (List<?>) asked.get("sortBy");
        }
        StringBuilder out = new StringBuilder("{\"reportMetadata\":{\"id\":").append(q(report.getAttribute("id")))
            .append(",\"name\":").append(q(report.getAttribute("name")))
            .append(",\"reportFormat\":\"TABULAR\",\"detailColumns\":[");
        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, OrgData.Field> c : columns.entrySet()) {
            out.append(info.length() == 0 ? "" : ",").append(q(c.getKey()));
            info.append(info.length() == 0 ? "" : ",").append(q(c.getKey())).append(":{\"label\":")
                .append(q((String) c.getValue().props.get("label"))).append(",\"dataType\":").append(q(c.getValue().type))
                .append('}');
        }
        out.append("]},\"reportExtendedMetadata\":{\"detailColumnInfo\":{").append(info).append("}}");
        if (rows) {
            out.append(",\"factMap\":{\"T!T\":{\"rows\":[");
            String row = "";
            for (Soql.Rec r : soql.run(query(o, columns, filters, logic, sorts), false).records) {
                out.append(row).append("{\"dataCells\":[");
                String sep = "";
                for (OrgData.Field f : columns.values()) {
                    out.append(sep).append(cell(f, (String) r.values.get(f.name)));
                    sep = ",";
                }
                out.append("]}");
                row = ",";
            }
            out.append("]}}");
        }
        return out.append('}').toString();
    }

    /** The SOQL of a run: the columns' fields, the filters as the boolean filter joins them, the sort. */
    private static String query(OrgData.SObject o, Map<String, OrgData.Field> columns, List<Map<String, ?>> filters,
                                Object logic, List<?> sorts) {
        List<String> fields = new ArrayList<>();
        for (OrgData.Field f : columns.values()) {
            if (!fields.contains(f.name)) {
                fields.add(f.name);
            }
        }
        List<String> tests = new ArrayList<>();
        for (Map<String, ?> f : filters) {
            OrgData.Field field = column(columns, (String) f.get("column"));
            String op = OPERATORS.get((String) f.get("operator"));
            String v = (String) f.get("value");
            if (op == null) {
                throw new IllegalArgumentException("The filter operator " + f.get("operator") + " is not supported");
            }
            tests.add(field.name + " " + op + " " + (v == null ? "null" : OrgData.STRING_TYPES.contains(field.type)
                ? "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'" : v));
        }
        String where = String.join(" AND ", tests);
        if (logic instanceof String && !((String) logic).isBlank()) {
            Matcher n = Pattern.compile("\\d+").matcher((String) logic);
            StringBuffer b = new StringBuffer();
            while (n.find()) {
                int i = Integer.parseInt(n.group()) - 1;
                if (i < 0 || i >= tests.size()) {
                    throw new IllegalArgumentException("The boolean filter " + logic + " names no filter " + n.group());
                }
                n.appendReplacement(b, Matcher.quoteReplacement("(" + tests.get(i) + ")"));
            }
            where = n.appendTail(b).toString();
        }
        StringBuilder text = new StringBuilder("SELECT ").append(String.join(", ", fields)).append(" FROM ").append(o.name);
        text.append(where.isEmpty() ? "" : " WHERE " + where);
        for (int i = 0; i < sorts.size(); i++) {
            Map<?, ?> s = (Map<?, ?>) sorts.get(i);
            text.append(i == 0 ? " ORDER BY " : ", ").append(column(columns, (String) s.get("sortColumn")).name)
                .append("Desc".equalsIgnoreCase((String) s.get("sortOrder")) ? " DESC" : " ASC");
        }
        return text.toString();
    }

    private static OrgData.Field column(Map<String, OrgData.Field> columns, String name) {
        for (Map.Entry<String, OrgData.Field> c : columns.entrySet()) {
            if (c.getKey().equalsIgnoreCase(name)) {
                return c.getValue();
            }
        }
        throw new IllegalArgumentException("The column " + name + " is not a detail column of the report");
    }

    /** A data cell: an empty one is labelled "-"; a currency's label is formatted, its value an amount. */
    private static String cell(OrgData.Field f, String v) {
        if (v == null) {
            return "{\"label\":\"-\",\"value\":null}";
        }
        if (f.type.equals("currency")) {
            return "{\"label\":" + q(NumberFormat.getCurrencyInstance(Locale.US).format(new BigDecimal(v)))
                + ",\"value\":{\"amount\":" + new BigDecimal(v).toPlainString() + ",\"currency\":null}}";
        }
        return "{\"label\":" + q(v) + ",\"value\":" + q(v) + "}";
    }

    private static String error(String code, String message) {
        return "[{\"errorCode\":" + q(code) + ",\"message\":" + q(message) + "}]";
    }

    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a JSON text: objects as maps, arrays as lists, strings, other values as their text. */
    private static final class Json {
        private final String s;
        private int at;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != (c == '{' ? '}' : ']')) {
                    if (c == '{') {
                        String key = (String) value();
                        expect(':');
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (at++; s.charAt(at) != '"'; at++) {
                    char d = s.charAt(at);
                    if (d == '\\') {
                        d = s.charAt(++at);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'u'
                            ? (char) Integer.parseInt(s.substring(at + 1, (at += 4) + 1), 16) : d;
                    }
                    b.append(d);
                }
                at++;
                return b.toString();
            }
            int start = at;
            while (at < s.length() && ",}] \t\r\n".indexOf(s.charAt(at)) < 0) {
                at++;
            }
            String word = s.substring(start, at);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("JSON value expected at " + start);
            }
            return word.equals("null") ? null : word;
        }

        private char next() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) {
                at++;
            }
            if (at >= s.length()) {
                throw new IllegalArgumentException("The JSON text ends too soon");
            }
            return s.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + at);
            }
            at++;
        }
    }
}
