/*
 * Stand-in for the CRM service, used only by tests and local runs: the SOQL parser and evaluator
 * that answers query and queryAll over the records of OrgData.
 */
package crmstub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOQL as the driver's SoqlBuilder and passthrough send it: select lists with parent paths,
 * child sub-selects and functions; WHERE with AND / OR / NOT and = != &lt; &lt;= &gt; &gt;= LIKE
 * IN NOT IN INCLUDES EXCLUDES (also IN a sub-select); GROUP BY / HAVING with COUNT() COUNT
 * COUNT_DISTINCT SUM AVG MIN MAX; date functions; ORDER BY with NULLS FIRST/LAST; LIMIT, OFFSET.
 * Errors are faults with the service's codes (MALFORMED_QUERY, INVALID_FIELD, INVALID_TYPE).
 */
final class Soql {

    /** One result row: an sObject or AggregateResult; values are String, Rec, Result or null. */
    static final class Rec {
        final String type;
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Rec(String type) {
            this.type = type;
        }
    }

    /** The rows of a query; size is the row count, or the count of a COUNT() query. */
    static final class Result {
        final List<Rec> records = new ArrayList<>();
        int size;
    }

    /** A parsed query; the fields after the blank line are set when it is resolved. */
    static final class Query {
        final List<Item> items = new ArrayList<>();
        final List<Expr> groupBy = new ArrayList<>();
        final List<Order> orderBy = new ArrayList<>();
        String from;
        String alias;
        Cond where;
        Cond having;
        int limit = -1;
        int offset;
        boolean allRows;

        OrgData.SObject obj;
        OrgData.Field link;
        String relName;
        boolean aggregate;
        boolean countOnly;
    }

    /** A select-list entry: an expression or a child sub-select. */
    static final class Item {
        Expr expr;
        Query sub;
        String alias;
        String outName;
    }

    /** A field path (with the reference fields it goes through) or a function call. */
    static final class Expr {
        List<String> path;
        String func;
        final List<Expr> args = new ArrayList<>();
        final List<OrgData.Field> hops = new ArrayList<>();
        OrgData.Field field;
        String type;
    }

    /** A condition: AND / OR / NOT of others, or CMP of an operand with literals or a sub-select. */
    static final class Cond {
        String op;
        Cond a;
        Cond b;
        Expr left;
        String cmp;
        final List<Lit> values = new ArrayList<>();
        Query sub;
        Pattern like;
        List<Object> subValues;
    }

    /** A literal as written (kind STR, NUM, BOOL, NULL, DATE, DATETIME) and its typed value. */
    static final class Lit {
        String kind;
        String text;
        Object value;
    }

    /** An ORDER BY entry. */
    static final class Order {
        Expr expr;
        boolean desc;
        Boolean nullsFirst;
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
        + "(\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|UTC|GMT|[+-]\\d{2}:?\\d{2})?)?)"
        + "|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_]*)|'((?:[^'\\\\]|\\\\.)*)'"
        + "|(!=|<>|<=|>=|[=<>(),.:-]))");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE",
        "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "USING", "WITH", "FOR", "ALL", "AND", "OR",
        "NOT", "ASC", "DESC", "NULLS", "IN", "LIKE", "INCLUDES", "EXCLUDES"));
    private static final List<String> AGGREGATES = Arrays.asList("COUNT", "COUNT_DISTINCT", "SUM", "AVG",
        "MIN", "MAX");
    private static final List<String> DATE_FUNCTIONS = Arrays.asList("CALENDAR_YEAR", "CALENDAR_QUARTER",
        "CALENDAR_MONTH", "FISCAL_YEAR", "FISCAL_QUARTER", "FISCAL_MONTH", "DAY_IN_MONTH", "DAY_IN_WEEK",
        "DAY_IN_YEAR", "WEEK_IN_MONTH", "WEEK_IN_YEAR", "HOUR_IN_DAY", "DAY_ONLY");
    private static final List<String> PASS_FUNCTIONS = Arrays.asList("TOLABEL", "CONVERTCURRENCY", "FORMAT");

    private final OrgData org;

    Soql(OrgData org) {
        this.org = org;
    }

    /** Parses, checks and runs a query; all=true also returns deleted records (queryAll). */
    Result run(String soql, boolean all) {
        Query q = new Parser(soql).parseAll();
        resolve(q, null);
        return build(q, rows(q, all, null), all);
    }

    static CrmStandIn.Fault fault(String code, String message) {
        return new CrmStandIn.Fault(code, message);
    }

    // ---- parsing -----------------------------------------------------------------------------

    /** Recursive-descent parser over the token list. */
    private static final class Parser {
        /** Tokens as {kind, text}: kind D date, N number, I identifier, S string (unquoted), O operator. */
        final List<String[]> tokens = new ArrayList<>();
        int pos;

        Parser(String text) {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length()) {
                m.region(at, text.length());
                if (!m.lookingAt()) {
                    if (text.substring(at).trim().isEmpty()) {
                        break;
                    }
                    throw fault("MALFORMED_QUERY", "unexpected token: '" + text.substring(at).trim() + "'");
                }
                for (int g = 1; g <= 5; g++) {
                    if (m.group(g) != null) {
                        tokens.add(new String[] {"-DNISO".substring(g, g + 1), m.group(g)});
                    }
                }
                at = m.end();
            }
        }

        Query parseAll() {
            Query q = parseQuery();
            if (pos < tokens.size()) {
                throw unexpected();
            }
            return q;
        }

        CrmStandIn.Fault unexpected() {
            return fault("MALFORMED_QUERY", "unexpected token: '"
                + (pos < tokens.size() ? tokens.get(pos)[1] : "<EOF>") + "'");
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos)[1] : "";
        }

        boolean peekIdent() {
            return pos < tokens.size() && tokens.get(pos)[0].equals("I");
        }

        boolean peekKw(String kw) {
            return peekIdent() && peek().equalsIgnoreCase(kw);
        }

        boolean peekOp(String s) {
            return pos < tokens.size() && tokens.get(pos)[0].equals("O") && peek().equals(s);
        }

        boolean accept(String s) {
            if (peekOp(s) || peekKw(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw unexpected();
            }
        }

        String ident() {
            if (!peekIdent()) {
                throw unexpected();
            }
            return tokens.get(pos++)[1];
        }

        String optionalAlias() {
            return peekIdent() && !KEYWORDS.contains(peek().toUpperCase(Locale.ROOT)) ? ident() : null;
        }

        int integer() {
            if (pos >= tokens.size() || !tokens.get(pos)[0].equals("N") || peek().contains(".")) {
                throw unexpected();
            }
            return Integer.parseInt(tokens.get(pos++)[1]);
        }

        Query parseQuery() {
            Query q = new Query();
            expect("SELECT");
            do {
                Item it = new Item();
                if (accept("(")) {
                    it.sub = parseQuery();
                    expect(")");
                } else {
                    it.expr = parseOperand();
                    it.alias = optionalAlias();
                }
                q.items.add(it);
            } while (accept(","));
            expect("FROM");
            q.from = ident();
            while (accept(".")) {
                q.from += "." + ident();
            }
            q.alias = optionalAlias();
            if (accept("USING")) {
                expect("SCOPE");
                ident();
            }
            if (accept("WHERE")) {
                q.where = parseOr();
            }
            if (accept("WITH")) {
                ident();
            }
            if (accept("GROUP")) {
                expect("BY");
                do {
                    q.groupBy.add(parseOperand());
                } while (accept(","));
            }
            if (accept("HAVING")) {
                q.having = parseOr();
            }
            if (accept("ORDER")) {
                expect("BY");
                do {
                    Order o = new Order();
                    o.expr = parseOperand();
                    o.desc = !accept("ASC") && accept("DESC");
                    if (accept("NULLS")) {
                        o.nullsFirst = accept("FIRST");
                        if (!o.nullsFirst) {
                            expect("LAST");
                        }
                    }
                    q.orderBy.add(o);
                } while (accept(","));
            }
            if (accept("LIMIT")) {
                q.limit = integer();
            }
            if (accept("OFFSET")) {
                q.offset = integer();
            }
            if (accept("FOR")) {
                ident();
            }
            if (accept("ALL")) {
                expect("ROWS");
                q.allRows = true;
            }
            return q;
        }

        Expr parseOperand() {
            Expr e = new Expr();
            if (peekIdent() && KEYWORDS.contains(peek().toUpperCase(Locale.ROOT))) {
                throw unexpected();
            }
            String name = ident();
            if (accept("(")) {
                e.func = name.toUpperCase(Locale.ROOT);
                if (!accept(")")) {
                    do {
                        e.args.add(parseOperand());
                    } while (accept(","));
                    expect(")");
                }
                return e;
            }
            e.path = new ArrayList<>(Collections.singletonList(name));
            while (accept(".")) {
                e.path.add(ident());
            }
            return e;
        }

        Cond parseOr() {
            Cond c = parseAnd();
            while (accept("OR")) {
                c = logical("OR", c, parseAnd());
            }
            return c;
        }

        Cond parseAnd() {
            Cond c = parseNot();
            while (accept("AND")) {
                c = logical("AND", c, parseNot());
            }
            return c;
        }

        Cond parseNot() {
            if (accept("NOT")) {
                return logical("NOT", parseNot(), null);
            }
            if (accept("(")) {
                Cond c = parseOr();
                expect(")");
                return c;
            }
            Cond c = new Cond();
            c.op = "CMP";
            c.left = parseOperand();
            if (accept("NOT")) {
                expect("IN");
                c.cmp = "NOT IN";
            } else if (peekOp("=") || peekOp("!=") || peekOp("<>") || peekOp("<") || peekOp("<=") || peekOp(">")
                || peekOp(">=") || peekIdent() && Arrays.asList("LIKE", "IN", "INCLUDES", "EXCLUDES").contains(peek().toUpperCase(Locale.ROOT))) {
                c.cmp = tokens.get(pos++)[1].toUpperCase(Locale.ROOT).replace("<>", "!=");
            } else {
                throw unexpected();
            }
            if (c.cmp.endsWith("IN") || c.cmp.endsWith("CLUDES")) {
                expect("(");
                if (peekKw("SELECT")) {
                    c.sub = parseQuery();
                } else {
                    do {
                        c.values.add(literal());
                    } while (accept(","));
                }
                expect(")");
            } else {
                c.values.add(literal());
            }
            return c;
        }

        Lit literal() {
            Lit l = new Lit();
            boolean minus = accept("-");
            String[] t = pos < tokens.size() ? tokens.get(pos) : new String[] {"", ""};
            String up = t[1].toUpperCase(Locale.ROOT);
            if (t[0].equals("S") && !minus) {
                l.kind = "STR";
            } else if (t[0].equals("N")) {
                l.kind = "NUM";
            } else if (t[0].equals("D") && !minus) {
                l.kind = t[1].contains("T") ? "DATETIME" : "DATE";
            } else if (t[0].equals("I") && !minus && (up.equals("TRUE") || up.equals("FALSE"))) {
                l.kind = "BOOL";
            } else if (t[0].equals("I") && !minus && up.equals("NULL")) {
                l.kind = "NULL";
            } else {
                throw unexpected();
            }
            l.text = (minus ? "-" : "") + t[1];
            pos++;
            return l;
        }

        static Cond logical(String op, Cond a, Cond b) {
            Cond c = new Cond();
            c.op = op;
            c.a = a;
            c.b = b;
            return c;
        }
    }

    // ---- checking against the schema ---------------------------------------------------------

    /** Binds the query to its object (or, for a sub-select, to a child relationship of parent). */
    private void resolve(Query q, Query parent) {
        if (parent == null) {
            q.obj = org.object(q.from);
            if (q.obj == null || !"true".equals(q.obj.props.get("queryable"))) {
                throw fault("INVALID_TYPE", "sObject type '" + q.from + "' is not supported. If you are "
                    + "attempting to use a custom object, be sure to append the '__c' after the entity name. "
                    + "Please reference your WSDL or the describe call for the appropriate names.");
            }
        } else {
            String rel = q.from;
            int dot = rel.indexOf('.');
            if (dot > 0 && (rel.substring(0, dot).equalsIgnoreCase(parent.obj.name)
                || rel.substring(0, dot).equalsIgnoreCase(parent.alias))) {
                rel = rel.substring(dot + 1);
            }
            for (Object[] cr : org.childRelationships(parent.obj)) {
                OrgData.Field f = (OrgData.Field) cr[1];
                if (rel.equalsIgnoreCase(f.childRelationship)) {
                    q.obj = (OrgData.SObject) cr[0];
                    q.link = f;
                    q.relName = f.childRelationship;
                }
            }
            if (q.obj == null) {
                throw fault("INVALID_TYPE", "Didn't understand relationship '" + q.from + "' in FROM part of "
                    + "query call. If you are attempting to use a custom relationship, be sure to append the "
                    + "'__r' after the custom relationship name. Please reference your WSDL or the describe "
                    + "call for the appropriate names.");
            }
        }
        boolean hasAggregate = false;
        for (Item it : q.items) {
            if (it.sub != null) {
                if (parent != null) {
                    throw fault("MALFORMED_QUERY", "Nesting of child relationship queries is not supported");
                }
                resolve(it.sub, q);
            } else {
                resolveExpr(q, it.expr, false);
                hasAggregate |= containsAggregate(it.expr);
            }
        }
        for (Expr e : q.groupBy) {
            resolveExpr(q, e, false);
        }
        for (Order o : q.orderBy) {
            resolveExpr(q, o.expr, true);
        }
        resolveCond(q, q.where, false);
        resolveCond(q, q.having, true);
        q.countOnly = q.items.size() == 1 && q.items.get(0).expr != null
            && "COUNT".equals(q.items.get(0).expr.func) && q.items.get(0).expr.args.isEmpty();
        q.aggregate = q.countOnly ? !q.groupBy.isEmpty() : hasAggregate || !q.groupBy.isEmpty() || q.having != null;
        int expr = 0;
        for (Item it : q.items) {
            if (it.sub != null) {
                if (q.aggregate) {
                    throw fault("MALFORMED_QUERY", "Aggregate queries cannot have child relationship queries");
                }
                continue;
            }
            Expr e = it.expr;
            if ("COUNT".equals(e.func) && e.args.isEmpty() && !q.countOnly) {
                throw fault("MALFORMED_QUERY", "COUNT() cannot be used with other fields");
            }
            if (q.aggregate && !q.countOnly) {
                checkGrouped(q, e);
            }
            boolean passThrough = e.func != null && PASS_FUNCTIONS.contains(e.func) && e.args.get(0).func == null;
            it.outName = it.alias != null ? it.alias : e.func == null ? e.field.name
                : passThrough && !q.aggregate ? e.args.get(0).field.name : "expr" + expr++;
        }
        if (q.aggregate) {
            for (Order o : q.orderBy) {
                checkGrouped(q, o.expr);
            }
        }
    }

    private void checkGrouped(Query q, Expr e) {
        if (containsAggregate(e)) {
            return;
        }
        for (Expr g : q.groupBy) {
            if (key(g).equals(key(e))) {
                return;
            }
        }
        throw fault("MALFORMED_QUERY", "Field must be grouped or aggregated: " + key(e));
    }

    private static String key(Expr e) {
        if (e.func == null) {
            StringBuilder s = new StringBuilder();
            for (OrgData.Field h : e.hops) {
                s.append(h.relationshipName).append('.');
            }
            return s.append(e.field.name).toString();
        }
        List<String> args = new ArrayList<>();
        for (Expr a : e.args) {
            args.add(key(a));
        }
        return e.func + "(" + String.join(",", args) + ")";
    }

    private static boolean containsAggregate(Expr e) {
        if (e.func == null) {
            return false;
        }
        if (AGGREGATES.contains(e.func)) {
            return true;
        }
        for (Expr a : e.args) {
            if (containsAggregate(a)) {
                return true;
            }
        }
        return false;
    }

    /** Resolves a field path against the object and gives every expression its value type. */
    private void resolveExpr(Query q, Expr e, boolean sorting) {
        if (e.func != null) {
            resolveFunction(q, e);
            return;
        }
        List<String> path = new ArrayList<>(e.path);
        List<OrgData.SObject> current = Collections.singletonList(q.obj);
        String first = path.get(0);
        if (path.size() > 1 && relationship(current, first) == null && (first.equalsIgnoreCase(q.obj.name)
            || first.equalsIgnoreCase(q.alias) || first.equalsIgnoreCase(q.relName))) {
            path.remove(0);
        }
        for (int i = 0; i < path.size() - 1; i++) {
            OrgData.Field hop = relationship(current, path.get(i));
            if (hop == null) {
                throw fault("INVALID_FIELD", "Didn't understand relationship '" + path.get(i) + "' in field path. "
                    + "If you are attempting to use a custom relationship, be sure to append the '__r' after the "
                    + "custom relationship name. Please reference your WSDL or the describe call for the "
                    + "appropriate names.");
            }
            e.hops.add(hop);
            current = new ArrayList<>();
            for (String target : hop.referenceTo) {
                if (org.object(target) != null) {
                    current.add(org.object(target));
                }
            }
        }
        String name = path.get(path.size() - 1);
        for (OrgData.SObject o : current) {
            if (e.field == null && o.field(name) != null) {
                e.field = o.field(name);
            }
        }
        if (e.field == null) {
            throw fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + current.get(0).name
                + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom "
                + "field name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        if (sorting && !e.field.flag("sortable")) {
            throw fault("INVALID_FIELD", "field '" + e.field.name + "' can not be sorted in a query call");
        }
        e.type = e.field.type;
    }

    private static OrgData.Field relationship(List<OrgData.SObject> objects, String name) {
        for (OrgData.SObject o : objects) {
            for (OrgData.Field f : o.fields.values()) {
                if (name.equalsIgnoreCase(f.relationshipName)) {
                    return f;
                }
            }
        }
        return null;
    }

    private void resolveFunction(Query q, Expr e) {
        boolean known = AGGREGATES.contains(e.func) || DATE_FUNCTIONS.contains(e.func)
            || PASS_FUNCTIONS.contains(e.func);
        if (!known || e.args.size() > 1 || e.args.isEmpty() && !e.func.equals("COUNT")) {
            throw fault("MALFORMED_QUERY", "unexpected function: " + e.func + " with " + e.args.size()
                + " argument(s)");
        }
        for (Expr a : e.args) {
            resolveExpr(q, a, false);
            if (AGGREGATES.contains(e.func) && containsAggregate(a)) {
                throw fault("MALFORMED_QUERY", "aggregate functions cannot be nested: " + e.func);
            }
        }
        String argType = e.args.isEmpty() ? null : e.args.get(0).type;
        boolean dateArg = "date".equals(argType) || "datetime".equals(argType);
        if ((e.func.equals("SUM") || e.func.equals("AVG")) && !OrgData.NUMBER_TYPES.contains(argType)
            || DATE_FUNCTIONS.contains(e.func) && !dateArg) {
            throw fault("MALFORMED_QUERY", "Invalid field type " + argType + " for function " + e.func);
        }
        e.type = e.func.equals("DAY_ONLY") ? "date" : e.func.startsWith("COUNT") || DATE_FUNCTIONS.contains(e.func)
            ? "int" : e.func.equals("SUM") || e.func.equals("AVG") ? "double"
            : e.func.equals("TOLABEL") ? "string" : argType;
    }

    /** Checks a condition and converts its literals to the type of the compared operand. */
    private void resolveCond(Query q, Cond c, boolean having) {
        if (c == null) {
            return;
        }
        if (!c.op.equals("CMP")) {
            resolveCond(q, c.a, having);
            resolveCond(q, c.b, having);
            return;
        }
        resolveExpr(q, c.left, false);
        String what = c.left.field != null && c.left.func == null ? c.left.field.name : key(c.left);
        if (!having && containsAggregate(c.left)) {
            throw fault("MALFORMED_QUERY", "Aggregate functions are not allowed in the WHERE clause: " + what);
        }
        if (c.sub != null) {
            resolve(c.sub, null);
            if (c.sub.items.size() != 1 || c.sub.items.get(0).expr == null || c.sub.aggregate) {
                throw fault("MALFORMED_QUERY", "The inner select of a semi-join must select a single field");
            }
            return;
        }
        String type = c.left.type;
        boolean textual = OrgData.STRING_TYPES.contains(type) || type.equals("multipicklist");
        for (Lit l : c.values) {
            if (l.kind.equals("NULL")) {
                continue;
            }
            boolean ok = textual ? l.kind.equals("STR") : OrgData.NUMBER_TYPES.contains(type) ? l.kind.equals("NUM")
                : type.equals("boolean") ? l.kind.equals("BOOL")
                : type.startsWith("date") ? l.kind.startsWith("DATE") : l.kind.equals("STR");
            if (!ok) {
                throw fault("INVALID_FIELD", "value of filter criterion for field '" + what + "' must be of type "
                    + type + (textual ? " and should be enclosed in quotes" : " and should not be enclosed in quotes"));
            }
            String text = l.kind.equals("STR") ? unescape(l.text) : l.text;
            try {
                l.value = c.cmp.endsWith("CLUDES") ? text : typed(type, text);
            } catch (RuntimeException ex) {
                throw fault("INVALID_FIELD", "value of filter criterion for field '" + what + "' must be of type "
                    + type + ": " + text);
            }
        }
        if (c.cmp.equals("LIKE")) {
            if (!textual) {
                throw fault("INVALID_FIELD", "invalid operator on field " + what + ": LIKE needs a text field");
            }
            c.like = likePattern(c.values.get(0).text);
        }
        if (c.cmp.endsWith("CLUDES") && !type.equals("multipicklist")) {
            throw fault("INVALID_FIELD", "includes or excludes operator only valid on multipicklist field: " + what);
        }
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                int k = "ntrbf".indexOf(c);
                c = k < 0 ? c : "\n\t\r\b\f".charAt(k);
            }
            b.append(c);
        }
        return b.toString();
    }

    private static Pattern likePattern(String raw) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                re.append(Pattern.quote(unescape(raw.substring(i, i + 2))));
                i++;
            } else {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /** A value as a comparable of its type: numbers, booleans, dates, instants, ids (15) or lower-case text. */
    static Object typed(String type, String raw) {
        if (raw == null) {
            return null;
        }
        switch (type) {
            case "int": case "double": case "currency": case "percent":
                return new BigDecimal(raw.trim()).stripTrailingZeros();
            case "boolean":
                return Boolean.valueOf(raw.trim());
            case "date":
                return LocalDate.parse(raw.trim().substring(0, 10));
            case "datetime":
                return OrgData.parseDateTime(raw).toInstant();
            case "id": case "reference":
                return OrgData.id15(raw);
            default:
                return raw.toLowerCase(Locale.ROOT);
        }
    }

    // ---- evaluation --------------------------------------------------------------------------

    /**
     * The rows of a query after WHERE, grouping, HAVING, ORDER BY, OFFSET and LIMIT. Each row is a
     * list of records: one record, or the records of a group. parentId limits a sub-select to the
     * children of one record.
     */
    private List<List<Map<String, String>>> rows(Query q, boolean all, String parentId) {
        List<Map<String, String>> matched = new ArrayList<>();
        for (Map<String, String> r : q.obj.records) {
            if (!all && !q.allRows && "true".equals(r.get("IsDeleted"))
                || parentId != null && (r.get(q.link.name) == null
                    || !OrgData.id15(r.get(q.link.name)).equals(OrgData.id15(parentId)))
                || q.where != null && !test(q.where, Collections.singletonList(r))) {
                continue;
            }
            matched.add(r);
        }
        List<List<Map<String, String>>> out = new ArrayList<>();
        if (q.aggregate) {
            LinkedHashMap<List<Object>, List<Map<String, String>>> groups = new LinkedHashMap<>();
            if (q.groupBy.isEmpty()) {
                groups.put(Collections.emptyList(), matched);
            }
            for (Map<String, String> r : q.groupBy.isEmpty() ? Collections.<Map<String, String>>emptyList() : matched) {
                List<Object> k = new ArrayList<>();
                for (Expr g : q.groupBy) {
                    k.add(typed(g.type, eval(g, Collections.singletonList(r))));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
            for (List<Map<String, String>> g : groups.values()) {
                if (q.having == null || test(q.having, g)) {
                    out.add(g);
                }
            }
        } else {
            for (Map<String, String> r : matched) {
                out.add(Collections.singletonList(r));
            }
        }
        if (!q.orderBy.isEmpty()) {
            out.sort((x, y) -> {
                for (Order o : q.orderBy) {
                    int c = compare(typed(o.expr.type, eval(o.expr, x)), typed(o.expr.type, eval(o.expr, y)),
                        o.desc, o.nullsFirst == null ? !o.desc : o.nullsFirst);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            });
        }
        int from = Math.min(q.offset, out.size());
        int to = q.limit < 0 ? out.size() : Math.min(out.size(), from + q.limit);
        return new ArrayList<>(out.subList(from, to));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, boolean desc, boolean nullsFirst) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null) == nullsFirst ? -1 : 1;
        }
        int c = ((Comparable) a).compareTo(b);
        return desc ? -c : c;
    }

    /** Turns the rows into result records shaped by the select list. */
    private Result build(Query q, List<List<Map<String, String>>> rows, boolean all) {
        Result res = new Result();
        res.size = rows.size();
        if (q.countOnly) {
            return res;
        }
        for (List<Map<String, String>> ctx : rows) {
            res.records.add(q.aggregate ? aggregateRecord(q, ctx) : record(q, ctx.get(0), all));
        }
        return res;
    }

    private Rec aggregateRecord(Query q, List<Map<String, String>> group) {
        Rec out = new Rec("AggregateResult");
        for (Item it : q.items) {
            out.values.put(it.outName, eval(it.expr, group));
        }
        return out;
    }

    /** A record with the selected fields; parent paths nest as parent records, sub-selects as results. */
    private Rec record(Query q, Map<String, String> r, boolean all) {
        Rec out = new Rec(q.obj.name);
        for (Item it : q.items) {
            if (it.sub != null) {
                List<List<Map<String, String>>> children = rows(it.sub, all, r.get("Id"));
                out.values.put(it.sub.relName, children.isEmpty() ? null : build(it.sub, children, all));
                continue;
            }
            if (it.expr.func != null) {
                out.values.put(it.outName, eval(it.expr, Collections.singletonList(r)));
                continue;
            }
            Rec node = out;
            Map<String, String> cur = r;
            for (OrgData.Field hop : it.expr.hops) {
                cur = org.record(cur.get(hop.name));
                Object existing = node.values.get(hop.relationshipName);
                if (cur == null || node.values.containsKey(hop.relationshipName) && existing == null) {
                    node.values.put(hop.relationshipName, null);
                    node = null;
                    break;
                }
                if (!(existing instanceof Rec)) {
                    existing = new Rec(org.typeOf(cur.get("Id")).name);
                    node.values.put(hop.relationshipName, existing);
                }
                node = (Rec) existing;
            }
            if (node != null) {
                OrgData.SObject o = org.typeOf(cur.get("Id"));
                OrgData.Field f = o.field(it.expr.field.name);
                node.values.put(f == null ? it.expr.field.name : f.name, f == null ? null : org.get(o, cur, f));
            }
        }
        return out;
    }

    /** The text value of an expression over one record or a group of records. */
    private String eval(Expr e, List<Map<String, String>> ctx) {
        if (e.func == null) {
            if (ctx.isEmpty()) {
                return null;
            }
            Map<String, String> r = ctx.get(0);
            for (OrgData.Field hop : e.hops) {
                r = org.record(r.get(hop.name));
                if (r == null) {
                    return null;
                }
            }
            OrgData.SObject o = org.typeOf(r.get("Id"));
            OrgData.Field f = o == null ? null : o.field(e.field.name);
            return f == null ? null : org.get(o, r, f);
        }
        if (AGGREGATES.contains(e.func)) {
            return aggregate(e, ctx);
        }
        String v = eval(e.args.get(0), ctx);
        if (v == null || PASS_FUNCTIONS.contains(e.func)) {
            return v;
        }
        if (e.func.equals("DAY_ONLY")) {
            return v.substring(0, 10);
        }
        OffsetDateTime t = OrgData.parseDateTime(v);
        switch (e.func) {
            case "CALENDAR_YEAR": case "FISCAL_YEAR": return String.valueOf(t.getYear());
            case "CALENDAR_QUARTER": case "FISCAL_QUARTER": return String.valueOf((t.getMonthValue() + 2) / 3);
            case "CALENDAR_MONTH": case "FISCAL_MONTH": return String.valueOf(t.getMonthValue());
            case "DAY_IN_MONTH": return String.valueOf(t.getDayOfMonth());
            case "DAY_IN_WEEK": return String.valueOf(t.getDayOfWeek().getValue() % 7 + 1);
            case "DAY_IN_YEAR": return String.valueOf(t.getDayOfYear());
            case "WEEK_IN_MONTH": return String.valueOf((t.getDayOfMonth() + 6) / 7);
            case "WEEK_IN_YEAR": return String.valueOf((t.getDayOfYear() + 6) / 7);
            default: return String.valueOf(t.getHour());
        }
    }

    private String aggregate(Expr e, List<Map<String, String>> group) {
        if (e.args.isEmpty()) {
            return String.valueOf(group.size());
        }
        Expr arg = e.args.get(0);
        List<String> values = new ArrayList<>();
        for (Map<String, String> r : group) {
            String v = eval(arg, Collections.singletonList(r));
            if (v != null) {
                values.add(v);
            }
        }
        switch (e.func) {
            case "COUNT":
                return String.valueOf(values.size());
            case "COUNT_DISTINCT": {
                Set<Object> distinct = new HashSet<>();
                for (String v : values) {
                    distinct.add(typed(arg.type, v));
                }
                return String.valueOf(distinct.size());
            }
            case "SUM": case "AVG": {
                if (values.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (String v : values) {
                    sum = sum.add(new BigDecimal(v));
                }
                if (e.func.equals("AVG")) {
                    sum = sum.divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP);
                }
                return sum.stripTrailingZeros().toPlainString();
            }
            default: {
                String best = null;
                for (String v : values) {
                    int c = best == null ? 1 : compare(typed(arg.type, v), typed(arg.type, best), false, true);
                    if (best == null || (e.func.equals("MIN") ? c < 0 : c > 0)) {
                        best = v;
                    }
                }
                return best;
            }
        }
    }

    /** Whether a condition holds for one record (WHERE) or a group (HAVING). */
    private boolean test(Cond c, List<Map<String, String>> ctx) {
        switch (c.op) {
            case "AND": return test(c.a, ctx) && test(c.b, ctx);
            case "OR": return test(c.a, ctx) || test(c.b, ctx);
            case "NOT": return !test(c.a, ctx);
            default: break;
        }
        String raw = eval(c.left, ctx);
        Object v = c.cmp.endsWith("CLUDES") ? null : typed(c.left.type, raw);
        List<Object> values = new ArrayList<>();
        if (c.sub != null) {
            if (c.subValues == null) {
                c.subValues = new ArrayList<>();
                for (List<Map<String, String>> row : rows(c.sub, false, null)) {
                    c.subValues.add(typed(c.left.type, eval(c.sub.items.get(0).expr, row)));
                }
            }
            values = c.subValues;
        } else {
            for (Lit l : c.values) {
                values.add(l.value);
            }
        }
        Object lit = values.isEmpty() ? null : values.get(0);
        switch (c.cmp) {
            case "=": return v == null ? lit == null : lit != null && compare(v, lit, false, true) == 0;
            case "!=": return v == null ? lit != null : lit == null || compare(v, lit, false, true) != 0;
            case "<": return v != null && lit != null && compare(v, lit, false, true) < 0;
            case "<=": return v != null && lit != null && compare(v, lit, false, true) <= 0;
            case ">": return v != null && lit != null && compare(v, lit, false, true) > 0;
            case ">=": return v != null && lit != null && compare(v, lit, false, true) >= 0;
            case "LIKE": return raw != null && c.like.matcher(raw).matches();
            case "IN": return v != null && values.contains(v);
            case "NOT IN": return v == null || !values.contains(v);
            default: return includes(raw, values) == c.cmp.equals("INCLUDES");
        }
    }

    /** INCLUDES: some literal ("a;b" = both a and b) is among the record's ';'-separated values. */
    private static boolean includes(String raw, List<Object> values) {
        Set<String> have = new HashSet<>();
        for (String s : (raw == null ? "" : raw.toLowerCase(Locale.ROOT)).split(";")) {
            have.add(s.trim());
        }
        for (Object lit : values) {
            Set<String> want = new HashSet<>();
            for (String s : String.valueOf(lit).toLowerCase(Locale.ROOT).split(";")) {
                want.add(s.trim());
            }
            if (lit != null && have.containsAll(want)) {
                return true;
            }
        }
        return false;
    }
}
