/*
 * Stand-in for the CRM service, used only by tests and local runs: the in-memory org (objects,
 * typed fields, relationships, records and login users) loaded from org-data.xml.
 */
package crmstub;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The org of the stand-in: object types with their describe properties and the records, kept in
 * mutable lists (one map of field name to text value per record) so that write calls can change
 * them. Values are held as the SOAP text the service sends; formula fields are computed on read.
 */
final class OrgData {

    /** An object type: describe properties, fields by lower-case name, and its records. */
    static final class SObject {
        final String name;
        final String keyPrefix;
        final TreeMap<String, String> props = new TreeMap<>();
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        final List<Map<String, String>> records = new ArrayList<>();

        SObject(String name, String keyPrefix) {
            this.name = name;
            this.keyPrefix = keyPrefix;
        }

        Field field(String n) {
            return fields.get(n.toLowerCase(Locale.ROOT));
        }
    }

    /** A field: its describe properties (sorted by name, as the service lists them) and links. */
    static final class Field {
        final String name;
        final String type;
        final TreeMap<String, Object> props = new TreeMap<>();
        List<String> referenceTo = Collections.emptyList();
        String relationshipName;
        String childRelationship;
        String formula;

        Field(String name, String type) {
            this.name = name;
            this.type = type;
        }

        boolean flag(String n) {
            return "true".equals(props.get(n));
        }
    }

    static final String[] OBJECT_FLAGS = {"activateable=false", "createable=true", "customSetting=false",
        "deletable=true", "deprecatedAndHidden=false", "feedEnabled=false", "layoutable=true",
        "mergeable=false", "mruEnabled=false", "queryable=true", "replicateable=true",
        "retrieveable=true", "searchable=true", "triggerable=true", "undeletable=true", "updateable=true"};
    static final String[] FIELD_FLAGS = {"autoNumber", "caseSensitive", "custom", "defaultedOnCreate",
        "dependentPicklist", "deprecatedAndHidden", "externalId", "htmlFormatted", "idLookup",
        "nameField", "namePointing", "polymorphicForeignKey", "restrictedPicklist", "unique"};
    static final List<String> STRING_TYPES = Arrays.asList("id", "reference", "string", "picklist",
        "multipicklist", "combobox", "textarea", "email", "phone", "url", "encryptedstring");
    static final List<String> NUMBER_TYPES = Arrays.asList("int", "double", "currency", "percent");
    static final DateTimeFormatter DATETIME_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final Pattern DATETIME = Pattern.compile(
        "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*"
        + "(Z|UTC|GMT|[+-]\\d{2}(?::?\\d{2})?)?");
    private static final Pattern FORMULA_TOKEN =
        Pattern.compile("\\s*(?:'([^']*)'|(\\d+(?:\\.\\d+)?)|(\\w+)|([-+*/&]))");

    final String orgId;
    final String orgName;
    final Map<String, String> orgProps = new HashMap<>();
    final LinkedHashMap<String, SObject> objects = new LinkedHashMap<>();
    final Map<String, SObject> byPrefix = new HashMap<>();
    private final Map<String, Map<String, String>> byId = new HashMap<>();
    private int idCounter;

    /** Reads the data file (format described at its top). */
    OrgData(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
        putAttributes(root, orgProps);
        orgId = orgProps.get("id");
        orgName = orgProps.get("name");
        String created = normalizeDateTime(orgProps.getOrDefault("created", "2024-01-01T00:00:00Z"));
        for (Element o : children(root, "object")) {
            SObject obj = new SObject(o.getAttribute("name"), o.getAttribute("keyPrefix"));
            for (String def : OBJECT_FLAGS) {
                String[] kv = def.split("=");
                obj.props.put(kv[0], kv[1]);
            }
            obj.props.put("custom", String.valueOf(obj.name.endsWith("__c")));
            putAttributes(o, obj.props);
            objects.put(obj.name.toLowerCase(Locale.ROOT), obj);
            byPrefix.put(obj.keyPrefix, obj);
            for (Element fe : children(o, "field")) {
                addField(obj, fe);
            }
            addField(obj, fieldElement(o, "IsDeleted", "boolean", "Deleted"));
            addField(obj, fieldElement(o, "CreatedDate", "datetime", "Created Date"));
            addField(obj, fieldElement(o, "LastModifiedDate", "datetime", "Last Modified Date"));
            addField(obj, fieldElement(o, "SystemModstamp", "datetime", "System Modstamp"));
            for (Element re : children(o, "record")) {
                Map<String, String> rec = new HashMap<>();
                NamedNodeMap atts = re.getAttributes();
                for (int i = 0; i < atts.getLength(); i++) {
                    Node a = atts.item(i);
                    Field fd = obj.field(a.getNodeName());
                    String v = a.getNodeValue();
                    if (fd != null && fd.type.equals("datetime")) {
                        v = normalizeDateTime(v);
                    }
                    rec.put(fd == null ? a.getNodeName() : fd.name, v);
                }
                rec.putIfAbsent("IsDeleted", "false");
                rec.putIfAbsent("CreatedDate", created);
                rec.putIfAbsent("LastModifiedDate", rec.get("CreatedDate"));
                rec.putIfAbsent("SystemModstamp", rec.get("LastModifiedDate"));
                add(obj, rec);
            }
        }
    }

    static Element fieldElement(Element owner, String name, String type, String label) {
        Element e = owner.getOwnerDocument().createElement("field");
        e.setAttribute("name", name);
        e.setAttribute("type", type);
        e.setAttribute("label", label);
        e.setAttribute("nillable", "false");
        e.setAttribute("createable", "false");
        e.setAttribute("updateable", "false");
        e.setAttribute("defaultedOnCreate", "true");
        return e;
    }

    /** Builds a field's full describe from its data-file attributes and the defaults of its type. */
    static void addField(SObject obj, Element e) {
        Map<String, String> a = new HashMap<>();
        putAttributes(e, a);
        String type = a.remove("type");
        Field f = new Field(a.remove("name"), type);
        f.formula = a.remove("formula");
        f.relationshipName = a.remove("relationshipName");
        f.childRelationship = a.remove("childRelationship");
        String refs = a.remove("referenceTo");
        if (refs != null) {
            f.referenceTo = Arrays.asList(refs.split("\\s*,\\s*"));
        }
        String picklist = a.remove("picklist");
        String def = a.remove("default");
        String help = a.remove("help");
        boolean isId = type.equals("id");
        boolean big = type.equals("textarea") || type.equals("base64");
        boolean computed = isId || f.formula != null;
        for (String flag : FIELD_FLAGS) {
            f.props.put(flag, "false");
        }
        f.props.put("custom", String.valueOf(f.name.endsWith("__c")));
        f.props.put("idLookup", String.valueOf(isId));
        f.props.put("defaultedOnCreate", String.valueOf(isId || type.equals("boolean")));
        f.props.put("polymorphicForeignKey", String.valueOf(f.referenceTo.size() > 1));
        f.props.put("namePointing", String.valueOf(f.referenceTo.size() > 1));
        f.props.put("calculated", String.valueOf(f.formula != null));
        f.props.put("createable", String.valueOf(!computed));
        f.props.put("updateable", String.valueOf(!computed));
        f.props.put("nillable", String.valueOf(!isId && !type.equals("boolean")));
        f.props.put("filterable", String.valueOf(!big));
        f.props.put("sortable", String.valueOf(!big));
        f.props.put("groupable", String.valueOf(!big && !NUMBER_TYPES.contains(type) && !type.equals("datetime")
            || type.equals("int")));
        f.props.put("aggregatable", String.valueOf(!big));
        int length = isId || type.equals("reference") ? 18 : type.equals("textarea") ? 32000
            : type.equals("email") ? 80 : type.equals("phone") ? 40 : STRING_TYPES.contains(type) ? 255 : 0;
        f.props.put("length", String.valueOf(length));
        f.props.put("digits", type.equals("int") ? "9" : "0");
        f.props.put("precision", NUMBER_TYPES.contains(type) && !type.equals("int") ? "18" : "0");
        f.props.put("scale", NUMBER_TYPES.contains(type) && !type.equals("int") ? "2" : "0");
        f.props.put("soapType", soapType(type));
        f.props.put("label", label(f.name));
        f.props.put("name", f.name);
        f.props.put("type", type);
        f.props.put("cascadeDelete", "false");
        f.props.putAll(a);
        f.props.putIfAbsent("permissionable", String.valueOf(f.flag("nillable") && !computed));
        f.props.put("byteLength", String.valueOf(Integer.parseInt((String) f.props.get("length")) * 3));
        if (f.formula != null && f.flag("calculated")) {
            f.props.put("calculatedFormula", f.formula);
        }
        if (help != null) {
            f.props.put("inlineHelpText", help);
        }
        if (f.relationshipName != null) {
            f.props.put("relationshipName", f.relationshipName);
        }
        if (!f.referenceTo.isEmpty()) {
            f.props.put("referenceTo", f.referenceTo);
        }
        if (picklist != null) {
            List<String[]> values = new ArrayList<>();
            for (String v : picklist.split("\\|")) {
                values.add(new String[] {v, v, String.valueOf(v.equals(def))});
            }
            f.props.put("picklistValues", values);
        }
        obj.fields.put(f.name.toLowerCase(Locale.ROOT), f);
    }

    static String soapType(String type) {
        switch (type) {
            case "id": case "reference": return "tns:ID";
            case "boolean": return "xsd:boolean";
            case "int": return "xsd:int";
            case "double": case "currency": case "percent": return "xsd:double";
            case "date": return "xsd:date";
            case "datetime": return "xsd:dateTime";
            case "time": return "xsd:time";
            case "base64": return "xsd:base64Binary";
            default: return "xsd:string";
        }
    }

    /** A label made from an API name: "BillingCity" gives "Billing City", "ExtId__c" "Ext Id". */
    static String label(String name) {
        String s = name.replaceAll("__c$", "").replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return s.endsWith(" Id") ? s.substring(0, s.length() - 2) + "ID" : s;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static void putAttributes(Element e, Map<String, ? super String> target) {
        NamedNodeMap atts = e.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            target.put(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
        }
    }

    // ---- lookups -----------------------------------------------------------------------------

    SObject object(String name) {
        return name == null ? null : objects.get(name.toLowerCase(Locale.ROOT));
    }

    /** The object type of an id, by its key prefix. */
    SObject typeOf(String id) {
        return id == null || id.length() < 3 ? null : byPrefix.get(id.substring(0, 3));
    }

    Map<String, String> record(String id) {
        return id == null ? null : byId.get(id15(id));
    }

    /** The login user named by a username (case-insensitive), or null. */
    Map<String, String> user(String username) {
        for (Map<String, String> u : object("User").records) {
            if (u.get("Username") != null && u.get("Username").equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /** The object types whose reference fields point at this one: [field owner, field] pairs. */
    List<Object[]> childRelationships(SObject parent) {
        List<Object[]> list = new ArrayList<>();
        for (SObject o : objects.values()) {
            for (Field f : o.fields.values()) {
                if (f.referenceTo.contains(parent.name)) {
                    list.add(new Object[] {o, f});
                }
            }
        }
        return list;
    }

    /** A field's value in a record; formula fields are computed from the record's other values. */
    String get(SObject obj, Map<String, String> rec, Field f) {
        return f.formula == null ? rec.get(f.name) : formula(obj, rec, f);
    }

    /** Evaluates a formula of field names, numbers and quoted text joined by + - * / and &, left to right. */
    private String formula(SObject obj, Map<String, String> rec, Field f) {
        Matcher m = FORMULA_TOKEN.matcher(f.formula);
        String text = "";
        BigDecimal num = null;
        boolean isText = f.formula.contains("&");
        boolean nullNum = false;
        char op = '+';
        for (int pos = 0; pos < f.formula.length() && m.find(pos) && m.start() == pos; pos = m.end()) {
            if (m.group(4) != null) {
                op = m.group(4).charAt(0);
                continue;
            }
            String v = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2)
                : get(obj, rec, obj.field(m.group(3)));
            if (isText) {
                text += v == null ? "" : v;
            } else if (v == null || nullNum) {
                nullNum = true;
            } else {
                BigDecimal d = new BigDecimal(v);
                if (num == null) {
                    num = d;
                } else if (op == '/' && d.signum() == 0) {
                    nullNum = true;
                } else {
                    num = op == '+' ? num.add(d) : op == '-' ? num.subtract(d) : op == '*' ? num.multiply(d)
                        : num.divide(d, 10, RoundingMode.HALF_UP);
                }
            }
        }
        if (isText) {
            return text.trim().isEmpty() ? null : text.trim();
        }
        int scale = Integer.parseInt((String) f.props.get("scale"));
        return nullNum || num == null ? null : num.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- changes (used by the load and by write calls) ---------------------------------------

    /** Adds a record to its object's list, giving it a new id when it has none. */
    void add(SObject obj, Map<String, String> rec) {
        if (rec.get("Id") == null) {
            rec.put("Id", newId(obj));
        }
        obj.records.add(rec);
        byId.put(id15(rec.get("Id")), rec);
    }

    /** A fresh 18-character id with the object's key prefix and the service's case checksum. */
    String newId(SObject obj) {
        String id;
        do {
            id = id18(obj.keyPrefix + String.format("%012d", ++idCounter));
        } while (byId.containsKey(id.substring(0, 15)));
        return id;
    }

    static String id18(String id15) {
        StringBuilder s = new StringBuilder(id15);
        for (int i = 0; i < 3; i++) {
            int bits = 0;
            for (int j = 0; j < 5; j++) {
                char c = id15.charAt(i * 5 + j);
                if (c >= 'A' && c <= 'Z') {
                    bits |= 1 << j;
                }
            }
            s.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(bits));
        }
        return s.toString();
    }

    static String id15(String id) {
        return id.length() == 18 ? id.substring(0, 15) : id;
    }

    // ---- dates -------------------------------------------------------------------------------

    /** Parses a date or date-time leniently (zone Z, +hh:mm, +hhmm, UTC, GMT or none = UTC). */
    static OffsetDateTime parseDateTime(String s) {
        Matcher m = DATETIME.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a date: " + s);
        }
        LocalDate d = LocalDate.parse(m.group(1));
        String z = m.group(6);
        ZoneOffset zone = z == null || z.equals("Z") || z.equals("UTC") || z.equals("GMT") ? ZoneOffset.UTC
            : ZoneOffset.of(z.length() == 5 ? z.substring(0, 3) + ":" + z.substring(3) : z);
        int nanos = m.group(5) == null ? 0 : Integer.parseInt((m.group(5) + "00000000").substring(0, 9));
        return d.atTime(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
            m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
            m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), nanos).atOffset(zone);
    }

    static String normalizeDateTime(String s) {
        return DATETIME_OUT.format(parseDateTime(s).withOffsetSameInstant(ZoneOffset.UTC));
    }
}
