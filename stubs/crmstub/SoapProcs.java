/*
 * Stand-in for the CRM service's SOAP calls behind the driver's stored procedures (convertLead,
 * getUpdated), used only by tests and local runs. They work on the in-memory org.
 */
package crmstub;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * convertLead and getUpdated on OrgData.
 */
final class SoapProcs {
    private final OrgData org;

    SoapProcs(OrgData org) {
        this.org = org;
    }

    /**
     * convertLead: for each leadConverts, the Account (unless accountId names one), the Contact
     * (unless contactId names one) and the Opportunity (unless doNotCreateOpportunity) are made
     * from the lead, which is then marked converted with the given status. A lead that is missing
     * or already converted, or a bad id or status, gives success=false for that lead only.
     */
    void convertLead(StringBuilder out, Element call) {
        String now = OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
        out.append("<convertLeadResponse>");
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            String[] ids = new String[4];
            String code = null;
            String message = null;
            try {
                convert(c, ids, now);
            } catch (IllegalStateException e) {
                code = e.getMessage().substring(0, e.getMessage().indexOf(':'));
                message = e.getMessage().substring(code.length() + 2);
            }
            out.append("<result>");
            CrmStandIn.element(out, "accountId", ids[0]);
            CrmStandIn.element(out, "contactId", ids[1]);
            if (code != null) {
                out.append("<errors>");
                CrmStandIn.element(out, "message", message);
                CrmStandIn.element(out, "statusCode", code);
                out.append("</errors>");
            }
            CrmStandIn.element(out, "leadId", CrmStandIn.param(c, "leadId"));
            CrmStandIn.element(out, "opportunityId", ids[2]);
            CrmStandIn.element(out, "success", String.valueOf(code == null));
            out.append("</result>");
        }
        out.append("</convertLeadResponse>");
    }

    /** Checks one leadConverts, then makes its records; ids gets account, contact, opportunity. */
    private void convert(Element c, String[] ids, String now) {
        String leadId = trim(CrmStandIn.param(c, "leadId"));
        Map<String, String> lead = org.record(leadId);
        if (lead == null || org.typeOf(leadId) != org.object("Lead") || "true".equals(lead.get("IsDeleted"))) {
            throw new IllegalStateException("INVALID_CROSS_REFERENCE_KEY: invalid cross reference id");
        }
        if ("true".equals(lead.get("IsConverted"))) {
            throw new IllegalStateException("CANNOT_UPDATE_CONVERTED_LEAD: cannot reference converted lead");
        }
        String status = trim(CrmStandIn.param(c, "convertedStatus"));
        boolean known = false;
        for (String[] v : (List<String[]>) org.object("Lead").field("Status").props.get("picklistValues")) {
            known |= v[0].equals(status);
        }
        if (!known) {
            throw new IllegalStateException("INVALID_STATUS: invalid convertedStatus: " + status);
        }
        String accountId = existing(CrmStandIn.param(c, "accountId"), "Account");
        String contactId = existing(CrmStandIn.param(c, "contactId"), "Contact");
        String ownerId = trim(CrmStandIn.param(c, "ownerId"));
        if (ownerId != null && org.typeOf(ownerId) != org.object("User")) {
            throw new IllegalStateException("INVALID_CROSS_REFERENCE_KEY: invalid ownerId: " + ownerId);
        }
        String owner = ownerId != null ? ownerId : lead.get("OwnerId");
        if (accountId == null) {
            accountId = create("Account", now, "Name", lead.get("Company"), "Industry", lead.get("Industry"), "OwnerId", owner);
        }
        if (contactId == null) {
            contactId = create("Contact", now, "AccountId", accountId, "FirstName", lead.get("FirstName"), "LastName",
                lead.get("LastName"), "Email", lead.get("Email"), "LeadSource", lead.get("LeadSource"), "OwnerId", owner);
        } else if ("true".equalsIgnoreCase(trim(CrmStandIn.param(c, "overwriteLeadSource")))) {
            Map<String, String> contact = org.record(contactId);
            contact.put("LeadSource", lead.get("LeadSource"));
            contact.put("LastModifiedDate", now);
            contact.put("SystemModstamp", now);
        }
        String opportunityId = null;
        if (!"true".equalsIgnoreCase(trim(CrmStandIn.param(c, "doNotCreateOpportunity")))) {
            String name = trim(CrmStandIn.param(c, "opportunityName"));
            List<String[]> stages = (List<String[]>) org.object("Opportunity").field("StageName").props.get("picklistValues");
            opportunityId = create("Opportunity", now, "Name", name != null ? name : lead.get("Company"), "AccountId",
                accountId, "StageName", stages.get(0)[0], "CloseDate", LocalDate.now(ZoneOffset.UTC).toString(), "OwnerId", owner);
        }
        lead.put("IsConverted", "true");
        lead.put("Status", status);
        lead.put("ConvertedDate", LocalDate.now(ZoneOffset.UTC).toString());
        lead.put("ConvertedAccountId", accountId);
        lead.put("ConvertedContactId", contactId);
        lead.put("ConvertedOpportunityId", opportunityId);
        lead.put("LastModifiedDate", now);
        lead.put("SystemModstamp", now);
        ids[0] = accountId;
        ids[1] = contactId;
        ids[2] = opportunityId;
    }

    /** A given id of a live record of the type, or null when none is given. */
    private String existing(String id, String type) {
        id = trim(id);
        Map<String, String> rec = org.record(id);
        if (id != null && (rec == null || org.typeOf(id) != org.object(type) || "true".equals(rec.get("IsDeleted")))) {
            throw new IllegalStateException("INVALID_CROSS_REFERENCE_KEY: invalid " + type + " id: " + id);
        }
        return id == null ? null : rec.get("Id");
    }

    private String create(String type, String now, String... values) {
        Map<String, String> rec = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                rec.put(values[i], values[i + 1]);
            }
        }
        rec.put("IsDeleted", "false");
        rec.put("CreatedDate", now);
        rec.put("LastModifiedDate", now);
        rec.put("SystemModstamp", now);
        org.add(org.object(type), rec);
        return rec.get("Id");
    }

    /**
     * getUpdated: the ids of the object's live records whose SystemModstamp is in [startDate,
     * endDate), and the end as latestDateCovered.
     */
    void getUpdated(StringBuilder out, Element call) {
        OrgData.SObject obj = org.object(trim(CrmStandIn.param(call, "sObjectType")));
        if (obj == null) {
            throw new CrmStandIn.Fault("INVALID_TYPE", "sObject type '" + CrmStandIn.param(call, "sObjectType") + "' is not supported.");
        }
        OffsetDateTime start;
        OffsetDateTime end;
        try {
            start = OrgData.parseDateTime(CrmStandIn.param(call, "startDate"));
            end = OrgData.parseDateTime(CrmStandIn.param(call, "endDate"));
        } catch (RuntimeException e) {
            throw new CrmStandIn.Fault("INVALID_REPLICATION_DATE", "startDate and endDate must be dates");
        }
        if (!start.isBefore(end)) {
            throw new CrmStandIn.Fault("INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate");
        }
        out.append("<getUpdatedResponse><result>");
        for (Map<String, String> rec : obj.records) {
            String stamp = rec.get("SystemModstamp");
            if (stamp != null && !"true".equals(rec.get("IsDeleted"))) {
                OffsetDateTime t = OrgData.parseDateTime(stamp);
                if (!t.isBefore(start) && t.isBefore(end)) {
                    CrmStandIn.element(out, "ids", rec.get("Id"));
                }
            }
        }
        CrmStandIn.element(out, "latestDateCovered", OrgData.DATETIME_OUT.format(end.withOffsetSameInstant(ZoneOffset.UTC)));
        out.append("</result></getUpdatedResponse>");
    }

    private static String trim(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
