/*
 * Stand-in for the CRM service's SOAP write calls (create, update, upsert, delete, undelete, merge)
 * and getDeleted, used only by tests and local runs. Records change in the in-memory org; deleted
 * ones stay in the recycle bin (IsDeleted=true) until undeleted.
 */
package crmstub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The write calls on OrgData. Each input record gets one result, in order: its id and success, or
 * its errors (statusCode, message, fields). With allOrNone, one failure undoes the whole call.
 */
final class SoapWrites {
    /** The bin keeps a record's deletion time under this key, beside its field values. */
    private static final String DELETED_DATE = "#deletedDate";
    private static final int BIN_DAYS = 30;

    /** A per-record failure: the service's status code, message and the fields concerned. */
    private static final class RowError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final String fields;

        RowError(String code, String message, String fields) {
            super(message);
            this.code = code;
            this.fields = fields;
        }
    }

    private final OrgData org;
    /** Restores what the running call changed, newest first (allOrNone). */
    private final List<Runnable> undo = new ArrayList<>();

    SoapWrites(OrgData org) {
        this.org = org;
    }

    /** Runs create, update, upsert, delete, undelete or merge and writes its response. */
    void write(StringBuilder out, Element call, String method, boolean allOrNone) {
        undo.clear();
        List<String[]> results = new ArrayList<>();
        List<Element> items = new ArrayList<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !n.getLocalName().equalsIgnoreCase("externalIDFieldName")
                && !(n.getLocalName().equalsIgnoreCase("Id") && method.equals("update"))) {
                items.add((Element) n);
            }
        }
        String now = OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
        boolean failed = false;
        for (Element item : items) {
            try {
                results.add(one(call, item, method, now));
            } catch (RowError e) {
                failed = true;
                results.add(new String[] {null, e.code, e.getMessage(), e.fields});
            }
        }
        if (failed && allOrNone) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i)[1] == null) {
                    results.set(i, new String[] {null, "ALL_OR_NONE_OPERATION_ROLLED_BACK",
                        "Record rolled back because not all records were valid and the request was using AllOrNone header", null});
                }
            }
        }
        out.append('<').append(method).append("Response>");
        for (String[] r : results) {
            out.append("<result>");
            CrmStandIn.element(out, "id", r[0]);
            CrmStandIn.element(out, "success", String.valueOf(r[1] == null));
            if (r[1] != null) {
                out.append("<errors>");
                CrmStandIn.element(out, "statusCode", r[1]);
                CrmStandIn.element(out, "message", r[2]);
                if (r[3] != null) {
                    CrmStandIn.element(out, "fields", r[3]);
                }
                out.append("</errors>");
            }
            for (int i = 4; i < r.length; i += 2) {
                CrmStandIn.element(out, r[i], r[i + 1]);
            }
            out.append("</result>");
        }
        out.append("</").append(method).append("Response>");
    }

    /** One record of a call: returns {id, null, null, null, extra name, extra value, ...}. */
    private String[] one(Element call, Element item, String method, String now) {
        switch (method) {
            case "create":
                return new String[] {create(object(item), values(item), now), null, null, null};
            case "update": {
                Map<String, String> values = values(item);
                String id = values.containsKey("Id") ? values.remove("Id") : CrmStandIn.param(call, "Id");
                Map<String, String> rec = live(id);
                update(org.typeOf(id), rec, values, now);
                return new String[] {rec.get("Id"), null, null, null};
            }
            case "upsert":
                return upsert(object(item), values(item), CrmStandIn.param(call, "externalIDFieldName"), now);
            case "delete":
            case "undelete":
                return new String[] {bin(item.getTextContent().trim(), method.equals("delete"), now), null, null, null};
            default:
                return merge(item, now);
        }
    }

    private OrgData.SObject object(Element sobj) {
        String type = sobj.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        OrgData.SObject obj = org.object(type.substring(type.indexOf(':') + 1));
        if (obj == null) {
            throw new CrmStandIn.Fault("INVALID_TYPE", "sObject type '" + type + "' is not supported.");
        }
        return obj;
    }

    /** The field values of an sObjects element: null for fieldsToNull, "@Rel.Field" for an external-id reference. */
    private static Map<String, String> values(Element sobj) {
        Map<String, String> v = new HashMap<>();
        for (Node n = sobj.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            Element inner = CrmStandIn.firstChild(e, null);
            if (e.getLocalName().equalsIgnoreCase("fieldsToNull")) {
                v.put(e.getTextContent().trim(), null);
            } else if (inner != null) {
                v.put("@" + e.getLocalName() + "." + inner.getLocalName(), inner.getTextContent());
            } else {
                v.put(e.getLocalName().equalsIgnoreCase("Id") ? "Id" : e.getLocalName(), e.getTextContent());
            }
        }
        return v;
    }

    /** A record that exists and is not deleted; else MALFORMED_ID or ENTITY_IS_DELETED. */
    private Map<String, String> live(String id) {
        Map<String, String> rec = existing(id);
        if ("true".equals(rec.get("IsDeleted"))) {
            throw new RowError("ENTITY_IS_DELETED", "entity is deleted", null);
        }
        return rec;
    }

    private Map<String, String> existing(String id) {
        String s = id == null ? "" : id.trim();
        if (!s.matches("[A-Za-z0-9]{15}|[A-Za-z0-9]{18}") || org.typeOf(s) == null
            || s.length() == 18 && !OrgData.id18(s.substring(0, 15)).equals(s)) {
            throw new RowError("MALFORMED_ID", "malformed id " + s, null);
        }
        Map<String, String> rec = org.record(s);
        if (rec == null) {
            throw new RowError("ENTITY_IS_DELETED", "entity is deleted", null);
        }
        return rec;
    }

    private String create(OrgData.SObject obj, Map<String, String> values, String now) {
        if ("false".equals(obj.props.get("createable"))) {
            throw new RowError("INSUFFICIENT_ACCESS_OR_READONLY", "You do not have permission to create " + obj.name, null);
        }
        Map<String, String> rec = new HashMap<>();
        for (OrgData.Field f : obj.fields.values()) {
            if (f.type.equals("boolean")) {
                rec.put(f.name, "false");
            }
        }
        apply(obj, rec, values, true);
        List<String> missing = new ArrayList<>();
        for (OrgData.Field f : obj.fields.values()) {
            if (f.flag("createable") && !f.flag("nillable") && !f.flag("defaultedOnCreate") && rec.get(f.name) == null) {
                missing.add(f.name);
            }
        }
        if (!missing.isEmpty()) {
            throw new RowError("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, String.join(",", missing));
        }
        rec.put("IsDeleted", "false");
        rec.put("CreatedDate", now);
        rec.put("LastModifiedDate", now);
        rec.put("SystemModstamp", now);
        org.add(obj, rec);
        undo.add(() -> obj.records.remove(rec));
        return rec.get("Id");
    }

    private void update(OrgData.SObject obj, Map<String, String> rec, Map<String, String> values, String now) {
        Map<String, String> before = new HashMap<>(rec);
        apply(obj, rec, values, false);
        rec.put("LastModifiedDate", now);
        rec.put("SystemModstamp", now);
        undo.add(() -> {
            rec.clear();
            rec.putAll(before);
        });
    }

    /** Checks each value against the field's describe and sets it. */
    private void apply(OrgData.SObject obj, Map<String, String> rec, Map<String, String> values, boolean insert) {
        Map<String, String> checked = new HashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            OrgData.Field f = null;
            if (name.startsWith("@")) {
                String rel = name.substring(1, name.indexOf('.'));
                for (OrgData.Field c : obj.fields.values()) {
                    f = rel.equalsIgnoreCase(c.relationshipName) ? c : f;
                }
                if (f == null) {
                    throw new RowError("INVALID_FIELD", "No such relation '" + rel + "' on entity '" + obj.name + "'", rel);
                }
                value = byExternalId(f, name.substring(name.indexOf('.') + 1), value);
            } else {
                f = obj.field(name);
            }
            if (f == null) {
                throw new RowError("INVALID_FIELD", "No such column '" + name + "' on entity '" + obj.name + "'", name);
            }
            if (!f.flag(insert ? "createable" : "updateable")) {
                throw new RowError("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.name, f.name);
            }
            if (value == null && !f.flag("nillable")) {
                throw new RowError("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.name + "]", f.name);
            }
            try {
                checked.put(f.name, value == null ? null : f.type.equals("datetime") ? OrgData.normalizeDateTime(value)
                    : f.type.equals("boolean") ? String.valueOf(Boolean.parseBoolean(value.trim()))
                    : OrgData.NUMBER_TYPES.contains(f.type) ? new java.math.BigDecimal(value.trim()).toPlainString() : value);
            } catch (RuntimeException ex) {
                throw new RowError("INVALID_TYPE_ON_FIELD_IN_RECORD", f.name + ": value not of required type: " + value, f.name);
            }
            if (value != null && f.type.equals("reference") && !f.referenceTo.contains(org.typeOf(value) == null ? "" : org.typeOf(value).name)) {
                throw new RowError("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", f.name);
            }
        }
        rec.putAll(checked);
    }

    /** The id of the one live record of the field's target whose external-id field holds the value. */
    private String byExternalId(OrgData.Field ref, String field, String value) {
        List<String> found = new ArrayList<>();
        for (String target : ref.referenceTo) {
            for (Map<String, String> r : org.object(target).records) {
                if (!"true".equals(r.get("IsDeleted")) && value.equals(r.get(org.object(target).field(field) == null ? field
                    : org.object(target).field(field).name))) {
                    found.add(r.get("Id"));
                }
            }
        }
        if (found.size() != 1) {
            throw new RowError(found.isEmpty() ? "INVALID_FIELD" : "DUPLICATE_EXTERNAL_ID", (found.isEmpty() ? "No " : "More than one ")
                + "record found for " + ref.relationshipName + "." + field + " = " + value, ref.name);
        }
        return found.get(0);
    }

    /** upsert: the records whose key field holds the record's value are updated; none, a new one is created. */
    private String[] upsert(OrgData.SObject obj, Map<String, String> values, String key, String now) {
        OrgData.Field f = obj.field(key == null ? "" : key.trim());
        if (f == null || !f.type.equals("id") && !f.flag("externalId") && !f.flag("idLookup")) {
            throw new RowError("INVALID_FIELD", "Field name provided, " + key + " is not an External ID or indexed field for " + obj.name, key);
        }
        String value = null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            value = e.getKey().equalsIgnoreCase(f.name) ? e.getValue() : value;
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : obj.records) {
            if (value != null && !"true".equals(r.get("IsDeleted")) && value.equalsIgnoreCase(nz(r.get(f.name)))) {
                found.add(r);
            }
        }
        if (found.size() > 1) {
            throw new RowError("DUPLICATE_EXTERNAL_ID", f.name + ": more than one record found for external id field", f.name);
        }
        if (found.isEmpty()) {
            if (f.type.equals("id") && value != null) {
                throw new RowError("NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + value, f.name);
            }
            values.remove("Id");
            return new String[] {create(obj, values, now), null, null, null, "created", "true"};
        }
        values.remove(f.type.equals("id") ? "Id" : "");
        update(obj, found.get(0), values, now);
        return new String[] {found.get(0).get("Id"), null, null, null, "created", "false"};
    }

    /** delete moves a record to the recycle bin, undelete takes it back out. */
    private String bin(String id, boolean delete, String now) {
        Map<String, String> rec = delete ? live(id) : existing(id);
        OrgData.SObject obj = org.typeOf(id);
        if (delete && "false".equals(obj.props.get("deletable"))) {
            throw new RowError("INSUFFICIENT_ACCESS_OR_READONLY", "insufficient access rights on object id", null);
        }
        if (!delete && !"true".equals(rec.get("IsDeleted"))) {
            throw new RowError("UNDELETE_FAILED", "Entity is not in the recycle bin", null);
        }
        Map<String, String> before = new HashMap<>(rec);
        rec.put("IsDeleted", String.valueOf(delete));
        rec.put("SystemModstamp", now);
        if (delete) {
            rec.put(DELETED_DATE, now);
        } else {
            rec.remove(DELETED_DATE);
        }
        undo.add(() -> {
            rec.clear();
            rec.putAll(before);
        });
        return rec.get("Id");
    }

    /** merge: the other records' children are moved to the master, then the others are deleted. */
    private String[] merge(Element request, String now) {
        Element master = CrmStandIn.firstChild(request, "masterRecord");
        if (master == null) {
            throw new RowError("INVALID_FIELD", "masterRecord is required", null);
        }
        Map<String, String> values = values(master);
        String masterId = values.remove("Id");
        Map<String, String> rec = live(masterId);
        OrgData.SObject obj = org.typeOf(masterId);
        if ("false".equals(obj.props.get("mergeable"))) {
            throw new RowError("INVALID_TYPE", "Merge is not supported for " + obj.name, null);
        }
        List<String> merged = new ArrayList<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equalsIgnoreCase("recordToMergeIds")) {
                String id = n.getTextContent().trim();
                if (org.typeOf(id) != obj || OrgData.id15(id).equals(OrgData.id15(masterId))) {
                    throw new RowError("INVALID_ID_FIELD", "Invalid record to merge: " + id, null);
                }
                live(id);
                merged.add(id);
            }
        }
        if (merged.isEmpty() || merged.size() > 2) {
            throw new RowError("INVALID_OPERATION", "A merge takes one or two records to merge", null);
        }
        update(obj, rec, values, now);
        List<String> related = new ArrayList<>();
        for (Object[] link : org.childRelationships(obj)) {
            OrgData.Field f = (OrgData.Field) link[1];
            for (Map<String, String> child : ((OrgData.SObject) link[0]).records) {
                for (String id : merged) {
                    if (child.get(f.name) != null && OrgData.id15(child.get(f.name)).equals(OrgData.id15(id))) {
                        String old = child.get(f.name);
                        child.put(f.name, rec.get("Id"));
                        undo.add(() -> child.put(f.name, old));
                        related.add(child.get("Id"));
                    }
                }
            }
        }
        for (String id : merged) {
            bin(id, true, now);
        }
        List<String> extra = new ArrayList<>(java.util.Arrays.asList(rec.get("Id"), null, null, null));
        for (String id : merged) {
            extra.add("mergedRecordIds");
            extra.add(org.record(id).get("Id"));
        }
        for (String id : related) {
            extra.add("updatedRelatedIds");
            extra.add(id);
        }
        return extra.toArray(new String[0]);
    }

    /**
     * One row of a Bulk API ingest job (insert, update, upsert or delete): {id, null, null, null,
     * "created", true|false}, or {null, status code, message, fields} when it fails.
     */
    String[] row(String operation, OrgData.SObject obj, Map<String, String> values, String key, String now) {
        undo.clear();
        try {
            if (operation.equals("insert")) {
                return new String[] {create(obj, values, now), null, null, null, "created", "true"};
            } else if (operation.equals("upsert")) {
                return upsert(obj, values, key, now);
            }
            String id = values.remove("Id");
            if (operation.equals("delete")) {
                return new String[] {bin(id, true, now), null, null, null, "created", "false"};
            }
            update(obj, live(id), values, now);
            return new String[] {org.record(id).get("Id"), null, null, null, "created", "false"};
        } catch (RowError e) {
            return new String[] {null, e.code, e.getMessage(), e.fields};
        }
    }

    /** getDeleted: the records of a type put in the bin between the two dates. */
    void getDeleted(StringBuilder out, Element call) {
        OrgData.SObject obj = org.object(CrmStandIn.param(call, "sObjectType"));
        if (obj == null) {
            throw new CrmStandIn.Fault("INVALID_TYPE", "sObject type '" + CrmStandIn.param(call, "sObjectType") + "' is not supported.");
        }
        OffsetDateTime start;
        OffsetDateTime end;
        try {
            start = OrgData.parseDateTime(CrmStandIn.param(call, "startDate"));
            end = OrgData.parseDateTime(CrmStandIn.param(call, "endDate"));
        } catch (RuntimeException e) {
            throw new CrmStandIn.Fault("INVALID_REPLICATION_DATE", "startDate and endDate must be valid dateTime values");
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        OffsetDateTime earliest = now.minusDays(BIN_DAYS);
        if (!end.isAfter(start) || start.isBefore(earliest)) {
            throw new CrmStandIn.Fault("INVALID_REPLICATION_DATE", "startDate must be before endDate and not before "
                + OrgData.DATETIME_OUT.format(earliest));
        }
        OffsetDateTime covered = end.isAfter(now) ? now : end.truncatedTo(ChronoUnit.MINUTES);
        out.append("<getDeletedResponse><result>");
        for (Map<String, String> r : obj.records) {
            String when = r.get(DELETED_DATE);
            if ("true".equals(r.get("IsDeleted")) && when != null && !OrgData.parseDateTime(when).isBefore(start)
                && OrgData.parseDateTime(when).isBefore(covered.plusMinutes(1))) {
                out.append("<deletedRecords>");
                CrmStandIn.element(out, "deletedDate", when);
                CrmStandIn.element(out, "id", r.get("Id"));
                out.append("</deletedRecords>");
            }
        }
        CrmStandIn.element(out, "earliestDateAvailable", OrgData.DATETIME_OUT.format(earliest));
        CrmStandIn.element(out, "latestDateCovered", OrgData.DATETIME_OUT.format(covered));
        out.append("</result></getDeletedResponse>");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
