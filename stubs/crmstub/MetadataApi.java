/*
 * Stand-in for the CRM service's Metadata SOAP API, used only by tests and local runs: deploy and
 * checkDeployStatus, retrieve and checkRetrieveStatus, and createMetadata, updateMetadata and
 * deleteMetadata of CustomObject and CustomField (and a Profile's field permissions). Deployed
 * object files and created metadata change the objects of the in-memory org, so describe and query
 * see them; a retrieve zips what the org holds.
 */
package crmstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The metadata calls on OrgData. A deploy is unzipped and applied when it is sent (object files
 * under objects/), a retrieve is zipped when it is sent; their status calls answer from what was
 * kept under the job's id, done at the first check.
 */
final class MetadataApi {
    static final String NS = "http://soap.sforce.com/2006/04/metadata";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /** Metadata field types and the describe types they give; a retrieve names the first of each. */
    private static final String[][] TYPES = {{"Text", "string"}, {"TextArea", "textarea"},
        {"LongTextArea", "textarea"}, {"Number", "double"}, {"Number", "int"}, {"Currency", "currency"},
        {"Percent", "percent"}, {"Checkbox", "boolean"}, {"Date", "date"}, {"DateTime", "datetime"},
        {"Time", "time"}, {"Email", "email"}, {"Phone", "phone"}, {"Url", "url"}, {"Picklist", "picklist"},
        {"Lookup", "reference"}};
    private static final Pattern CUSTOM_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9]*(_[A-Za-z0-9]+)*__c");
    private static final String NAME_RULE = " Name can only contain underscores and alphanumeric characters. It must"
        + " be unique, begin with a letter, not include spaces, not end with an underscore, and not contain two"
        + " consecutive underscores.";

    private final OrgData org;
    /** checkDeployStatus answers by job id: the result before, in and after its details. */
    private final Map<String, String[]> deploys = new HashMap<>();
    /** checkRetrieveStatus answers by job id: the zip (base64), the messages and the error (null when none). */
    private final Map<String, String[]> retrieves = new HashMap<>();
    private int jobCount;

    MetadataApi(OrgData org) {
        this.org = org;
    }

    /** Runs a metadata call and writes its response, in the metadata namespace. */
    void call(StringBuilder out, String method, Element call) {
        out.append('<').append(method).append("Response xmlns=\"").append(NS).append("\">");
        switch (method) {
            case "deploy":
                deploy(out, call);
                break;
            case "checkDeployStatus":
                String[] d = deploys.get(jobId(call, deploys));
                out.append(d[0]).append("true".equals(CrmStandIn.param(call, "includeDetails")) ? d[1] : "").append(d[2]);
                break;
            case "retrieve":
                retrieve(out, CrmStandIn.firstChild(call, "retrieveRequest"));
                break;
            case "checkRetrieveStatus":
                String id = jobId(call, retrieves);
                String error = retrieves.get(id)[2];
                out.append("<result><done>true</done>").append(error == null ? "" : "<errorMessage>" + error + "</errorMessage>");
                CrmStandIn.element(out, "id", id);
                out.append(retrieves.get(id)[1]).append(error == null ? "<status>Succeeded</status><success>true</success>"
                    : "<status>Failed</status><success>false</success>");
                if (error == null && "true".equals(CrmStandIn.param(call, "includeZip"))) {
                    CrmStandIn.element(out, "zipFile", retrieves.get(id)[0]);
                }
                out.append("</result>");
                break;
            case "createMetadata":
            case "updateMetadata":
            case "deleteMetadata":
                String type = CrmStandIn.param(call, "type");
                for (Element m : children(call, method.equals("deleteMetadata") ? "fullNames" : "metadata")) {
                    String name = type == null ? CrmStandIn.param(m, "fullName") : m.getTextContent().trim();
                    out.append("<result>");
                    boolean ok = true;
                    try {
                        change(method, type != null ? type : m.getAttributeNS(XSI, "type").replaceFirst(".*:", ""), name, m);
                    } catch (CrmStandIn.Fault f) {
                        ok = false;
                        out.append("<errors>");
                        CrmStandIn.element(out, "message", f.getMessage());
                        CrmStandIn.element(out, "statusCode", f.code);
                        out.append("</errors>");
                    }
                    CrmStandIn.element(out, "fullName", name);
                    out.append("<success>").append(ok).append("</success></result>");
                }
                break;
            default:
                throw new CrmStandIn.Fault("soapenv:Client", "No operation available for request {" + NS + "}" + method);
        }
        out.append("</").append(method).append("Response>");
    }

    private static String jobId(Element call, Map<String, String[]> jobs) {
        String id = CrmStandIn.param(call, "asyncProcessId");
        if (id == null || !jobs.containsKey(id.trim())) {
            throw new CrmStandIn.Fault("INVALID_ID_FIELD", "Invalid Id: " + id);
        }
        return id.trim();
    }

    private String newJob(String prefix) {
        return OrgData.id18(prefix + String.format("%012d", ++jobCount));
    }

    private static String now() {
        return OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    // ---- deploy ------------------------------------------------------------------------------

    /**
     * Unzips the package, checks each object file and applies them unless checkOnly, or unless one
     * failed and rollbackOnError is set; keeps the status with one success or failure per file.
     */
    private void deploy(StringBuilder out, Element call) {
        Element options = CrmStandIn.firstChild(call, "DeployOptions");
        boolean checkOnly = "true".equals(CrmStandIn.param(options, "checkOnly"));
        boolean rollback = !"false".equals(CrmStandIn.param(options, "rollbackOnError"));
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(String.valueOf(CrmStandIn.param(call, "ZipFile")))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory()) {
                    files.put(e.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new CrmStandIn.Fault("soapenv:Client", "The ZipFile is not a zip archive: " + e.getMessage());
        }
        String root = null;
        for (String name : files.keySet()) {
            root = root == null && (name.equals("package.xml") || name.endsWith("/package.xml"))
                ? name.substring(0, name.length() - 11) : root;
        }
        String date = now();
        List<Object[]> parts = new ArrayList<>();
        int failures = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String path = f.getKey();
            if (root == null || !path.startsWith(root) || path.equals(root + "package.xml")) {
                continue;
            }
            String file = path.substring(root.length());
            String fullName = file.replaceFirst("^[^/]*/", "").replaceFirst("\\.[^.]*$", "");
            Element xml = null;
            String problem;
            if (!file.startsWith("objects/") || !file.endsWith(".object")) {
                problem = "Unknown type of file: " + file;
            } else {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.setErrorHandler(new DefaultHandler());
                    xml = db.parse(new ByteArrayInputStream(f.getValue())).getDocumentElement();
                    problem = problem(fullName, xml);
                } catch (Exception e) {
                    problem = "Error parsing file: " + e.getMessage();
                }
            }
            failures += problem == null ? 0 : 1;
            parts.add(new Object[] {file, fullName, xml, problem});
        }
        boolean apply = !checkOnly && (failures == 0 || !rollback) && root != null;
        StringBuilder details = new StringBuilder("<details>");
        for (Object[] p : parts) {
            String problem = (String) p[3];
            boolean created = apply && problem == null && applyObject((String) p[1], (Element) p[2]);
            details.append(problem == null ? "<componentSuccesses>" : "<componentFailures>");
            CrmStandIn.element(details, "changed", String.valueOf(apply && problem == null && !created));
            CrmStandIn.element(details, "componentType", ((String) p[0]).startsWith("objects/") ? "CustomObject" : "");
            CrmStandIn.element(details, "created", String.valueOf(created));
            CrmStandIn.element(details, "createdDate", date);
            CrmStandIn.element(details, "deleted", "false");
            CrmStandIn.element(details, "fileName", (String) p[0]);
            CrmStandIn.element(details, "fullName", (String) p[1]);
            if (problem == null) {
                CrmStandIn.element(details, "id", newJob("01I"));
                details.append("<success>true</success></componentSuccesses>");
            } else {
                CrmStandIn.element(details, "problem", problem);
                details.append("<problemType>Error</problemType><success>false</success></componentFailures>");
            }
        }
        details.append("<runTestResult><numFailures>0</numFailures><numTestsRun>0</numTestsRun>"
            + "<totalTime>0.0</totalTime></runTestResult></details>");
        String status = root == null || failures > 0 && rollback ? "Failed" : failures > 0 ? "SucceededPartial" : "Succeeded";
        String id = newJob("0Af");
        StringBuilder head = new StringBuilder("<result>");
        CrmStandIn.element(head, "checkOnly", String.valueOf(checkOnly));
        CrmStandIn.element(head, "completedDate", date);
        CrmStandIn.element(head, "createdDate", date);
        StringBuilder tail = new StringBuilder("<done>true</done>");
        if (root == null) {
            CrmStandIn.element(tail, "errorMessage", "No package.xml found");
        }
        CrmStandIn.element(tail, "id", id);
        CrmStandIn.element(tail, "ignoreWarnings", String.valueOf(CrmStandIn.param(options, "ignoreWarnings")));
        CrmStandIn.element(tail, "numberComponentErrors", String.valueOf(failures));
        CrmStandIn.element(tail, "numberComponentsDeployed", String.valueOf(apply ? parts.size() - failures : 0));
        CrmStandIn.element(tail, "numberComponentsTotal", String.valueOf(parts.size()));
        tail.append("<numberTestErrors>0</numberTestErrors><numberTestsCompleted>0</numberTestsCompleted>"
            + "<numberTestsTotal>0</numberTestsTotal>");
        CrmStandIn.element(tail, "rollbackOnError", String.valueOf(rollback));
        CrmStandIn.element(tail, "status", status);
        CrmStandIn.element(tail, "success", String.valueOf(status.equals("Succeeded")));
        deploys.put(id, new String[] {head.toString(), details.toString(), tail.append("</result>").toString()});
        out.append("<result><done>false</done>");
        CrmStandIn.element(out, "id", id);
        out.append("<state>Queued</state></result>");
    }

    // ---- retrieve ----------------------------------------------------------------------------

    /**
     * Zips package.xml and objects/NAME.object for the CustomObject members asked (* = every
     * custom object), only those of its specificFiles when it names any; named packages, other
     * types and unknown objects become messages and make it fail.
     */
    private void retrieve(StringBuilder out, Element request) {
        if (!String.valueOf(CrmStandIn.param(request, "apiVersion")).matches("\\d+\\.\\d+")) {
            throw new CrmStandIn.Fault("soapenv:Client", "'" + CrmStandIn.param(request, "apiVersion") + "' is not a valid value for the type xsd:double");
        }
        StringBuilder messages = new StringBuilder();
        TreeMap<String, OrgData.SObject> chosen = new TreeMap<>();
        for (Element p : children(request, "packageNames")) {
            message(messages, p.getTextContent(), "No package named '" + p.getTextContent() + "' found");
        }
        for (Element t : children(CrmStandIn.firstChild(request, "unpackaged"), "types")) {
            String type = CrmStandIn.param(t, "name");
            for (Element m : children(t, "members")) {
                String member = m.getTextContent().trim();
                OrgData.SObject o = org.object(member);
                if (!"CustomObject".equals(type)) {
                    message(messages, member, "Entity type: '" + type + "' is unknown");
                } else if (member.equals("*")) {
                    for (OrgData.SObject c : org.objects.values()) {
                        if ("true".equals(c.props.get("custom"))) {
                            chosen.put(c.name, c);
                        }
                    }
                } else if (o == null) {
                    message(messages, "objects/" + member + ".object",
                        "Entity of type 'CustomObject' named '" + member + "' cannot be found");
                } else {
                    chosen.put(o.name, o);
                }
            }
        }
        List<String> files = new ArrayList<>();
        for (Element f : children(request, "specificFiles")) {
            files.add(f.getTextContent().trim());
        }
        chosen.keySet().removeIf(name -> !files.isEmpty() && !files.contains("objects/" + name + ".object"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\""
                + NS + "\"><types>");
            for (OrgData.SObject o : chosen.values()) {
                CrmStandIn.element(manifest, "members", o.name);
                zip.putNextEntry(new ZipEntry("unpackaged/objects/" + o.name + ".object"));
                zip.write(objectFile(o).getBytes(StandardCharsets.UTF_8));
            }
            manifest.append("<name>CustomObject</name></types>");
            CrmStandIn.element(manifest, "version", CrmStandIn.param(request, "apiVersion"));
            zip.putNextEntry(new ZipEntry("unpackaged/package.xml"));
            zip.write(manifest.append("</Package>").toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String id = newJob("09S");
        // A package, type or object it does not hold fails the retrieve, with the first problem as its error
        String error = messages.length() == 0 ? null : messages.substring(messages.indexOf("<problem>") + 9, messages.indexOf("</problem>"));
        retrieves.put(id, new String[] {Base64.getEncoder().encodeToString(bytes.toByteArray()), messages.toString(), error});
        out.append("<result><done>false</done>");
        CrmStandIn.element(out, "id", id);
        out.append("<state>Queued</state></result>");
    }

    private static void message(StringBuilder out, String file, String problem) {
        out.append("<messages>");
        CrmStandIn.element(out, "fileName", file);
        CrmStandIn.element(out, "problem", problem);
        out.append("</messages>");
    }

    /** An object's file: its labels, name field and custom fields. */
    private static String objectFile(OrgData.SObject o) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CustomObject xmlns=\"" + NS
            + "\"><deploymentStatus>Deployed</deploymentStatus>");
        for (OrgData.Field f : o.fields.values()) {
            if (!f.flag("custom")) {
                continue;
            }
            x.append("<fields>");
            CrmStandIn.element(x, "fullName", f.name);
            CrmStandIn.element(x, "label", (String) f.props.get("label"));
            if (f.type.equals("double") || f.type.equals("currency") || f.type.equals("percent")) {
                CrmStandIn.element(x, "precision", (String) f.props.get("precision"));
                CrmStandIn.element(x, "scale", (String) f.props.get("scale"));
            } else if (f.type.equals("string")) {
                CrmStandIn.element(x, "length", (String) f.props.get("length"));
            }
            for (String target : f.referenceTo) {
                CrmStandIn.element(x, "referenceTo", target);
            }
            CrmStandIn.element(x, "required", String.valueOf(!f.flag("nillable") && f.flag("createable")));
            for (String[] t : TYPES) {
                if (t[1].equals(f.type)) {
                    CrmStandIn.element(x, "type", t[0]);
                    break;
                }
            }
            x.append("</fields>");
        }
        CrmStandIn.element(x, "label", o.props.get("label"));
        if (o.field("Name") != null) {
            x.append("<nameField>");
            CrmStandIn.element(x, "label", (String) o.field("Name").props.get("label"));
            x.append("<type>Text</type></nameField>");
        }
        CrmStandIn.element(x, "pluralLabel", o.props.get("labelPlural"));
        return x.append("<sharingModel>ReadWrite</sharingModel></CustomObject>").toString();
    }

    // ---- changes -----------------------------------------------------------------------------

    /**
     * One item of createMetadata, updateMetadata or deleteMetadata; a Fault is its error. A field's
     * full name is OBJECT.FIELD.
     */
    private void change(String method, String type, String fullName, Element m) {
        if (type.equals("Profile") && method.equals("updateMetadata")) {
            for (Element p : children(m, "fieldPermissions")) {
                String field = String.valueOf(CrmStandIn.param(p, "field"));
                OrgData.SObject o = org.object(field.replaceFirst("\\..*", ""));
                if (o == null || !field.contains(".") || o.field(field.replaceFirst(".*?\\.", "")) == null) {
                    throw new CrmStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "In field: field - no CustomField named "
                        + field + " found");
                }
            }
            return;
        }
        boolean isField = type.equals("CustomField");
        if (!isField && !type.equals("CustomObject")) {
            throw new CrmStandIn.Fault("INVALID_TYPE", "This call does not support metadata of type " + type);
        }
        int dot = fullName == null ? -1 : fullName.indexOf('.');
        OrgData.SObject o = org.object(isField && dot > 0 ? fullName.substring(0, dot) : fullName);
        if (isField && o == null) {
            throw new CrmStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomObject named "
                + (dot > 0 ? fullName.substring(0, dot) : fullName) + " found");
        }
        String name = isField ? fullName.substring(dot + 1) : fullName;
        boolean exists = isField ? o.field(name) != null : o != null;
        if (exists == method.equals("createMetadata")) {
            throw exists ? new CrmStandIn.Fault("DUPLICATE_DEVELOPER_NAME", "There is already a " + type + " named " + fullName)
                : new CrmStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no " + type + " named " + fullName + " found");
        }
        if (method.equals("deleteMetadata")) {
            if (!CUSTOM_NAME.matcher(isField ? o.field(name).name : o.name).matches()) {
                throw new CrmStandIn.Fault("FIELD_INTEGRITY_EXCEPTION", "Cannot delete the standard " + type + " " + fullName);
            }
            if (isField) {
                String stored = o.fields.remove(name.toLowerCase(Locale.ROOT)).name;
                for (Map<String, String> r : o.records) {
                    r.remove(stored);
                }
            } else {
                org.objects.remove(o.name.toLowerCase(Locale.ROOT));
                org.byPrefix.remove(o.keyPrefix);
            }
            return;
        }
        String problem = isField ? fieldProblem(name, m) : problem(name, m);
        if (problem != null) {
            throw new CrmStandIn.Fault("FIELD_INTEGRITY_EXCEPTION", problem);
        }
        if (isField) {
            applyField(o, name, m);
        } else {
            applyObject(name, m);
        }
    }

    /** Why an object definition can't be applied (its name when new, its fields), or null. */
    private String problem(String name, Element object) {
        if (org.object(name) == null && !CUSTOM_NAME.matcher(name).matches()) {
            return "The Custom Object" + NAME_RULE;
        }
        for (Element f : children(object, "fields")) {
            String p = fieldProblem(String.valueOf(CrmStandIn.param(f, "fullName")), f);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private static String fieldProblem(String name, Element field) {
        if (!CUSTOM_NAME.matcher(name).matches()) {
            return "The Custom Field" + NAME_RULE;
        }
        return describeType(CrmStandIn.param(field, "type")) == null ? "Invalid type: " + CrmStandIn.param(field, "type")
            + " for field " + name : null;
    }

    private static String describeType(String type) {
        for (String[] t : TYPES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return null;
    }

    /** Creates the object (with Id, Name and the system fields) or relabels it; applies its fields. */
    private boolean applyObject(String name, Element xml) {
        OrgData.SObject o = org.object(name);
        boolean created = o == null;
        if (created) {
            int n = 0;
            while (org.typeOf(String.format("a%02d", n)) != null) {
                n++;
            }
            o = new OrgData.SObject(name, String.format("a%02d", n));
            for (String def : OrgData.OBJECT_FLAGS) {
                o.props.put(def.split("=")[0], def.split("=")[1]);
            }
            o.props.put("custom", "true");
            o.props.put("name", name);
            o.props.put("keyPrefix", o.keyPrefix);
            org.objects.put(name.toLowerCase(Locale.ROOT), o);
            org.byPrefix.put(o.keyPrefix, o);
            OrgData.addField(o, OrgData.fieldElement(xml, "Id", "id", "Record ID"));
            Element nameField = OrgData.fieldElement(xml, "Name", "string",
                String.valueOf(CrmStandIn.param(CrmStandIn.firstChild(xml, "nameField"), "label")));
            nameField.setAttribute("createable", "true");
            nameField.setAttribute("updateable", "true");
            nameField.setAttribute("defaultedOnCreate", "false");
            nameField.setAttribute("nameField", "true");
            nameField.setAttribute("length", "80");
            OrgData.addField(o, nameField);
            OrgData.addField(o, OrgData.fieldElement(xml, "IsDeleted", "boolean", "Deleted"));
            OrgData.addField(o, OrgData.fieldElement(xml, "CreatedDate", "datetime", "Created Date"));
            OrgData.addField(o, OrgData.fieldElement(xml, "LastModifiedDate", "datetime", "Last Modified Date"));
            OrgData.addField(o, OrgData.fieldElement(xml, "SystemModstamp", "datetime", "System Modstamp"));
        }
        String label = CrmStandIn.param(xml, "label");
        o.props.put("label", label == null ? OrgData.label(name) : label);
        String plural = CrmStandIn.param(xml, "pluralLabel");
        o.props.put("labelPlural", plural == null ? o.props.get("label") : plural);
        for (Element f : children(xml, "fields")) {
            applyField(o, CrmStandIn.param(f, "fullName"), f);
        }
        return created;
    }

    /** Adds a custom field, or replaces it when it is there, from its metadata. */
    private static void applyField(OrgData.SObject o, String name, Element field) {
        Element e = field.getOwnerDocument().createElement("field");
        e.setAttribute("name", name);
        e.setAttribute("type", describeType(CrmStandIn.param(field, "type")));
        String[][] copied = {{"label", "label"}, {"length", "length"}, {"precision", "precision"}, {"scale", "scale"},
            {"referenceTo", "referenceTo"}, {"relationshipName", "relationshipName"}, {"defaultValue", "default"}};
        for (String[] c : copied) {
            if (CrmStandIn.param(field, c[0]) != null) {
                e.setAttribute(c[1], CrmStandIn.param(field, c[0]).trim());
            }
        }
        if ("true".equals(CrmStandIn.param(field, "required"))) {
            e.setAttribute("nillable", "false");
        }
        OrgData.addField(o, e);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equalsIgnoreCase(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
