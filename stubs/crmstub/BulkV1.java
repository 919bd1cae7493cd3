/*
 * Stand-in for the CRM service's Bulk API v1 (/services/async/<version>/job...), used only by tests
 * and local runs: jobs and their batches are kept in memory; an ingest batch (XML or CSV records)
 * is written to the org through SoapWrites, a query batch runs on Soql. Nothing here talks to the
 * real service.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Bulk API v1 on the stand-in's HTTP listener. A batch is Queued when it is added and is
 * processed (Completed, or Failed with a state message) in the background, at the latest before
 * the next answer that reports on its job. A query batch of a job asked for PK chunking
 * (Sforce-Enable-PKChunking) is split into one batch per chunk of rows and itself ends
 * NotProcessed, as the service does.
 */
final class BulkV1 {
    static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final List<String> OPERATIONS = Arrays.asList("insert", "update", "upsert", "delete",
        "hardDelete", "query", "queryAll");

    private static final class Job {
        String id;
        String operation;
        String object;
        String externalId;
        String concurrencyMode;
        String contentType;
        String state = "Open";
        String createdById;
        String createdDate;
        String modstamp;
        String apiVersion;
        int chunkSize;
        final LinkedHashMap<String, Batch> batches = new LinkedHashMap<>();
    }

    private static final class Batch {
        String id;
        String state = "Queued";
        String stateMessage;
        String createdDate;
        String modstamp;
        String data;
        List<Map<String, String>> chunk;
        int processed;
        int failed;
        /** Ingest: {id, success, created, error} per record. */
        final List<String[]> results = new ArrayList<>();
        /** Query: result id to CSV. */
        final LinkedHashMap<String, String> resultSets = new LinkedHashMap<>();
    }

    private final OrgData org;
    private final Soql soql;
    private final SoapWrites writes;
    /** The user id of a session id; a Fault when the session is not valid. */
    private final Function<String, String> sessionUser;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private int count;
    /** Set by CrmStandIn.setAbortBulkJobs. */
    volatile boolean abortJobs;

    BulkV1(OrgData org, Soql soql, SoapWrites writes, Function<String, String> sessionUser) {
        this.org = org;
        this.soql = soql;
        this.writes = writes;
        this.sessionUser = sessionUser;
    }

    /** Answers one request below /services/async/. */
    void handle(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/xml; charset=UTF-8";
        String answer;
        try {
            String[] parts = path.replaceAll("/+$", "").split("/+");
            int at = Arrays.asList(parts).indexOf("job");
            if (!path.startsWith("/services/async/") || at < 0) {
                throw new CrmStandIn.Fault("InvalidUrl", "Unknown resource " + path);
            }
            if (!parts[at - 1].matches("\\d+\\.\\d+")) {
                throw new CrmStandIn.Fault("InvalidVersion", "Invalid Api version specified on URL");
            }
            List<String> rest = Arrays.asList(parts).subList(at + 1, parts.length);
            String method = ex.getRequestMethod();
            String text = new String(body, StandardCharsets.UTF_8);
            String chunking = ex.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
            synchronized (org) {
                String user;
                try {
                    user = sessionUser.apply(ex.getRequestHeaders().getFirst("X-SFDC-Session"));
                } catch (CrmStandIn.Fault e) {
                    throw new CrmStandIn.Fault("InvalidSessionId", "Invalid session id");
                }
                if (rest.isEmpty() && method.equals("POST")) {
                    status = 201;
                    answer = jobInfo(createJob(xml(text), user, parts[at - 1], chunking));
                } else if (rest.isEmpty()) {
                    throw new CrmStandIn.Fault("InvalidUrl", "Method " + method + " is not allowed here");
                } else {
                    Job job = jobs.get(rest.get(0));
                    if (job == null) {
                        throw new CrmStandIn.Fault("InvalidJob", "Unable to find object: " + rest.get(0));
                    }
                    if (rest.size() == 1 && method.equals("POST")) {
                        answer = jobInfo(changeState(job, xml(text)));
                    } else if (rest.size() == 1) {
                        answer = jobInfo(process(job));
                    } else if (rest.size() == 2 && method.equals("POST")) {
                        status = 201;
                        answer = batchInfo(job, addBatch(job, text, chunking), "");
                    } else {
                        process(job);
                        Batch b = rest.size() > 2 ? job.batches.get(rest.get(2)) : null;
                        if (rest.size() > 2 && b == null) {
                            throw new CrmStandIn.Fault("InvalidBatch", "Unable to find object: " + rest.get(2));
                        }
                        if (rest.size() == 2) {
                            StringBuilder list = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
                            for (Batch each : job.batches.values()) {
                                list.append(batchInfo(job, each, null));
                            }
                            answer = list.append("</batchInfoList>").toString();
                        } else if (rest.size() == 3) {
                            answer = batchInfo(job, b, "");
                        } else {
                            if (!b.state.equals("Completed")) {
                                throw new CrmStandIn.Fault("InvalidBatch", "Batch not completed");
                            }
                            if (rest.size() == 5 || !job.operation.startsWith("query") && job.contentType.endsWith("CSV")) {
                                type = "text/csv; charset=UTF-8";
                            }
                            answer = results(job, b, rest.size() == 5 ? rest.get(4) : null);
                        }
                    }
                }
            }
        } catch (CrmStandIn.Fault e) {
            status = e.code.equals("InvalidUrl") ? 404 : 400;
            StringBuilder err = new StringBuilder("<error xmlns=\"" + NS + "\">");
            CrmStandIn.element(err, "exceptionCode", e.code);
            CrmStandIn.element(err, "exceptionMessage", e.getMessage());
            answer = err.append("</error>").toString();
        }
        if (answer.startsWith("<")) {
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer;
        }
        CrmStandIn.send(ex, status, type, answer);
    }

    /** A SessionHeader holding the session id, as the SOAP calls send it. */
    static Element sessionHeader(String sid) {
        StringBuilder h = new StringBuilder("<SessionHeader>");
        if (sid != null) {
            CrmStandIn.element(h, "sessionId", sid);
        }
        return xml(h.append("</SessionHeader>").toString());
    }

    private static Element xml(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new CrmStandIn.Fault("XmlParsingError", "Unable to parse the request: " + e.getMessage());
        }
    }

    private static String now() {
        return OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    /** A new id; the Bulk API 2.0 jobs take theirs here too, so no id names two things. */
    String newId(String prefix) {
        return OrgData.id18(prefix + String.format("%012d", ++count));
    }

    private Job createJob(Element info, String user, String version, String chunking) {
        Job job = new Job();
        job.operation = CrmStandIn.param(info, "operation");
        for (String op : OPERATIONS) {
            job.operation = op.equalsIgnoreCase(job.operation) ? op : job.operation;
        }
        if (!OPERATIONS.contains(job.operation)) {
            throw new CrmStandIn.Fault("InvalidJob", "Invalid operation: " + job.operation);
        }
        OrgData.SObject obj = org.object(CrmStandIn.param(info, "object"));
        if (obj == null) {
            throw new CrmStandIn.Fault("InvalidJob", "Unable to find object: " + CrmStandIn.param(info, "object"));
        }
        job.object = obj.name;
        job.externalId = CrmStandIn.param(info, "externalIdFieldName");
        if (job.operation.equals("upsert") && job.externalId == null) {
            throw new CrmStandIn.Fault("InvalidJob", "External ID was blank for " + obj.name + ". An External ID must be specified for upsert.");
        }
        String mode = CrmStandIn.param(info, "concurrencyMode");
        job.concurrencyMode = "serial".equalsIgnoreCase(mode) ? "Serial" : "Parallel";
        String content = CrmStandIn.param(info, "contentType");
        job.contentType = content == null ? "XML" : content.toUpperCase();
        if (!Arrays.asList("XML", "CSV", "ZIP_XML", "ZIP_CSV").contains(job.contentType)) {
            throw new CrmStandIn.Fault("InvalidJob", "Invalid content type: " + content);
        }
        job.id = newId("750");
        job.createdById = user;
        job.createdDate = job.modstamp = now();
        job.apiVersion = version;
        chunk(job, chunking);
        jobs.put(job.id, job);
        return job;
    }

    /** PK chunking asked in a header: "true" (chunks of 100000) or "chunkSize=N"; query jobs only. */
    private static void chunk(Job job, String header) {
        if (header != null && job.operation.startsWith("query") && !header.trim().equalsIgnoreCase("false")) {
            String size = header.replaceAll(".*chunkSize=(\\d+).*", "$1");
            job.chunkSize = size.matches("\\d+") ? Math.max(1, Integer.parseInt(size)) : 100000;
        }
    }

    /** Close or abort: an aborted job's batches that did not run are not processed. */
    private Job changeState(Job job, Element info) {
        String state = CrmStandIn.param(info, "state");
        if (!"Closed".equalsIgnoreCase(state) && !"Aborted".equalsIgnoreCase(state)) {
            throw new CrmStandIn.Fault("InvalidJobState", "Invalid state: " + state);
        }
        if (!job.state.equals("Open") && !(job.state.equals("Closed") && "Aborted".equalsIgnoreCase(state))) {
            throw new CrmStandIn.Fault("InvalidJobState", "Job " + job.id + " is " + job.state.toLowerCase() + ", its state cannot change");
        }
        job.state = "closed".equalsIgnoreCase(state) ? "Closed" : "Aborted";
        for (Batch b : job.batches.values()) {
            if (job.state.equals("Aborted") && b.state.equals("Queued")) {
                b.state = "NotProcessed";
                b.stateMessage = "The job was aborted";
            }
        }
        job.modstamp = now();
        return job;
    }

    private Batch addBatch(Job job, String text, String chunking) {
        if (!job.state.equals("Open")) {
            throw new CrmStandIn.Fault("InvalidJobState", "Job " + job.id + " is not open");
        }
        chunk(job, chunking);
        Batch b = new Batch();
        b.id = newId("751");
        b.data = text;
        b.createdDate = b.modstamp = now();
        job.batches.put(b.id, b);
        if (abortJobs) {
            changeState(job, xml("<jobInfo><state>Aborted</state></jobInfo>"));
        }
        CompletableFuture.runAsync(() -> {
            synchronized (org) {
                process(job);
            }
        });
        return b;
    }

    /** Runs the queued batches of a job. */
    private Job process(Job job) {
        for (Batch b : new ArrayList<>(job.batches.values())) {
            if (!b.state.equals("Queued")) {
                continue;
            }
            b.modstamp = now();
            try {
                if (b.chunk != null) {
                    b.resultSets.put(newId("752"), csv(b.chunk));
                } else if (job.operation.startsWith("query")) {
                    query(job, b);
                } else {
                    ingest(job, b);
                }
                b.state = b.chunk == null && job.chunkSize > 0 && job.operation.startsWith("query") ? "NotProcessed" : "Completed";
            } catch (CrmStandIn.Fault e) {
                b.state = "Failed";
                b.stateMessage = e.code + " : " + e.getMessage();
            }
        }
        return job;
    }

    /** A query batch: its rows as one result, or split in order into chunk batches. */
    private void query(Job job, Batch b) {
        Soql.Result r = soql.run(b.data, job.operation.equals("queryAll"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Soql.Rec rec : r.records) {
            Map<String, String> row = new LinkedHashMap<>();
            flatten(rec, "", row);
            rows.add(row);
        }
        if (job.chunkSize == 0) {
            b.processed = rows.size();
            b.resultSets.put(newId("752"), csv(rows));
            return;
        }
        for (int i = 0; i == 0 || i < rows.size(); i += job.chunkSize) {
            Batch c = new Batch();
            c.id = newId("751");
            c.createdDate = c.modstamp = now();
            c.chunk = rows.subList(i, Math.min(rows.size(), i + job.chunkSize));
            c.processed = c.chunk.size();
            job.batches.put(c.id, c);
        }
    }

    private static void flatten(Soql.Rec rec, String prefix, Map<String, String> row) {
        for (Map.Entry<String, Object> v : rec.values.entrySet()) {
            if (v.getValue() instanceof Soql.Rec) {
                flatten((Soql.Rec) v.getValue(), prefix + v.getKey() + ".", row);
            } else if (!(v.getValue() instanceof Soql.Result)) {
                row.put(prefix + v.getKey(), (String) v.getValue());
            }
        }
    }

    /** The rows as CSV: a header of the selected names, every value quoted, null empty, CRLF. */
    private static String csv(List<Map<String, String>> rows) {
        if (rows.isEmpty()) {
            return "Records not found for this query";
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Map<String, String> row : rows) {
            names.addAll(row.keySet());
        }
        StringBuilder out = new StringBuilder();
        line(out, new ArrayList<>(names));
        for (Map<String, String> row : rows) {
            List<String> values = new ArrayList<>();
            for (String n : names) {
                values.add(row.get(n));
            }
            line(out, values);
        }
        return out.toString();
    }

    private static void line(StringBuilder out, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            out.append(i > 0 ? "," : "").append('"').append(values.get(i) == null ? "" : values.get(i).replace("\"", "\"\"")).append('"');
        }
        out.append("\r\n");
    }

    /**
     * An ingest batch: its records become one SOAP write call (create, update, upsert or delete)
     * on SoapWrites, whose per-record answers are the batch results.
     */
    private void ingest(Job job, Batch b) {
        List<Map<String, String>> records = job.contentType.endsWith("CSV") ? csvRecords(b.data) : xmlRecords(xml(b.data));
        String call = job.operation.equals("insert") ? "create" : job.operation.equals("hardDelete") ? "delete" : job.operation;
        StringBuilder soap = new StringBuilder("<").append(call).append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        if (call.equals("upsert")) {
            CrmStandIn.element(soap, "externalIDFieldName", job.externalId);
        }
        for (Map<String, String> rec : records) {
            if (call.equals("delete")) {
                CrmStandIn.element(soap, "ids", rec.getOrDefault("Id", ""));
                continue;
            }
            soap.append("<sObjects xsi:type=\"").append(job.object).append("\">");
            for (Map.Entry<String, String> v : rec.entrySet()) {
                int dot = v.getKey().indexOf('.');
                if (v.getValue() == null) {
                    CrmStandIn.element(soap, "fieldsToNull", v.getKey());
                } else if (dot > 0) {
                    soap.append('<').append(v.getKey(), 0, dot).append('>');
                    CrmStandIn.element(soap, v.getKey().substring(dot + 1), v.getValue());
                    soap.append("</").append(v.getKey(), 0, dot).append('>');
                } else {
                    CrmStandIn.element(soap, v.getKey(), v.getValue());
                }
            }
            soap.append("</sObjects>");
        }
        StringBuilder out = new StringBuilder();
        writes.write(out, xml(soap.append("</").append(call).append('>').toString()), call, false);
        Element answer = xml("<r xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + out + "</r>");
        for (Node n = CrmStandIn.firstChild(answer, null).getFirstChild(); n != null; n = n.getNextSibling()) {
            Element r = (Element) n;
            Element err = CrmStandIn.firstChild(r, "errors");
            String created = CrmStandIn.param(r, "created");
            boolean ok = err == null;
            b.results.add(new String[] {ok ? CrmStandIn.param(r, "id") : "", String.valueOf(ok),
                created != null ? created : String.valueOf(ok && call.equals("create")),
                ok ? "" : CrmStandIn.param(err, "statusCode") + ":" + CrmStandIn.param(err, "message") + ":"
                    + (CrmStandIn.param(err, "fields") == null ? "--" : CrmStandIn.param(err, "fields"))});
            b.failed += ok ? 0 : 1;
        }
        b.processed = b.results.size();
    }

    /** The records of an XML batch: field values, xsi:nil as null, a reference as "Rel.Field". */
    private static List<Map<String, String>> xmlRecords(Element root) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Map<String, String> rec = new LinkedHashMap<>();
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (!(f instanceof Element)) {
                    continue;
                }
                Element e = (Element) f;
                Element inner = CrmStandIn.firstChild(CrmStandIn.firstChild(e, "sObject"), null);
                if (inner != null) {
                    rec.put(e.getLocalName() + "." + inner.getLocalName(), inner.getTextContent());
                } else {
                    boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
                    rec.put(e.getLocalName(), nil ? null : e.getTextContent());
                }
            }
            list.add(rec);
        }
        return list;
    }

    /** The records of a CSV batch: a header row, then a row per record; #N/A is null. */
    private static List<Map<String, String>> csvRecords(String text) {
        List<List<String>> lines = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cur.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\n' || i + 1 >= text.length() || text.charAt(i + 1) != '\n') {
                    cur.add(cell.toString());
                    cell.setLength(0);
                    lines.add(cur);
                    cur = new ArrayList<>();
                }
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !cur.isEmpty()) {
            cur.add(cell.toString());
            lines.add(cur);
        }
        lines.removeIf(l -> l.size() == 1 && l.get(0).isEmpty());
        List<Map<String, String>> list = new ArrayList<>();
        for (List<String> l : lines.subList(Math.min(1, lines.size()), lines.size())) {
            Map<String, String> rec = new LinkedHashMap<>();
            for (int i = 0; i < l.size() && i < lines.get(0).size(); i++) {
                String name = lines.get(0).get(i).trim();
                if (!name.isEmpty() && !l.get(i).isEmpty()) {
                    rec.put(name, l.get(i).equals("#N/A") ? null : l.get(i));
                }
            }
            list.add(rec);
        }
        return list;
    }

    /** Results of a completed batch: per record (XML or CSV), the result ids of a query, or one result set. */
    private String results(Job job, Batch b, String resultId) {
        if (resultId != null) {
            String csv = b.resultSets.get(resultId);
            if (csv == null) {
                throw new CrmStandIn.Fault("InvalidBatch", "Unable to find object: " + resultId);
            }
            return csv;
        }
        StringBuilder out = new StringBuilder();
        if (job.operation.startsWith("query")) {
            out.append("<result-list xmlns=\"").append(NS).append("\">");
            for (String id : b.resultSets.keySet()) {
                CrmStandIn.element(out, "result", id);
            }
            return out.append("</result-list>").toString();
        }
        if (job.contentType.endsWith("CSV")) {
            line(out, Arrays.asList("Id", "Success", "Created", "Error"));
            for (String[] r : b.results) {
                line(out, Arrays.asList(r));
            }
            return out.toString();
        }
        out.append("<results xmlns=\"").append(NS).append("\">");
        for (String[] r : b.results) {
            out.append("<result>");
            if (!r[3].isEmpty()) {
                int from = r[3].indexOf(':'), to = r[3].lastIndexOf(':');
                String[] e = {r[3].substring(0, from), r[3].substring(from + 1, to), r[3].substring(to + 1)};
                out.append("<errors>");
                if (!e[2].equals("--")) {
                    CrmStandIn.element(out, "fields", e[2]);
                }
                CrmStandIn.element(out, "message", e[1]);
                CrmStandIn.element(out, "statusCode", e[0]);
                out.append("</errors>");
            }
            out.append(r[0].isEmpty() ? "<id xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>" : "<id>" + r[0] + "</id>");
            CrmStandIn.element(out, "success", r[1]);
            CrmStandIn.element(out, "created", r[2]);
            out.append("</result>");
        }
        return out.append("</results>").toString();
    }

    private static String jobInfo(Job job) {
        int[] n = new int[6];
        for (Batch b : job.batches.values()) {
            n[b.state.equals("Queued") ? 0 : b.state.equals("Completed") ? 1 : b.state.equals("Failed") ? 2 : 3]++;
            n[4] += b.processed;
            n[5] += b.failed;
        }
        StringBuilder out = new StringBuilder("<jobInfo xmlns=\"" + NS + "\">");
        String[][] fields = {{"id", job.id}, {"operation", job.operation}, {"object", job.object},
            {"createdById", job.createdById}, {"createdDate", job.createdDate}, {"systemModstamp", job.modstamp},
            {"state", job.state}, {"externalIdFieldName", job.externalId}, {"concurrencyMode", job.concurrencyMode},
            {"contentType", job.contentType}, {"numberBatchesQueued", String.valueOf(n[0])},
            {"numberBatchesInProgress", "0"}, {"numberBatchesCompleted", String.valueOf(n[1])},
            {"numberBatchesFailed", String.valueOf(n[2])}, {"numberBatchesTotal", String.valueOf(job.batches.size())},
            {"numberRecordsProcessed", String.valueOf(n[4])}, {"numberRetries", "0"}, {"apiVersion", job.apiVersion},
            {"numberRecordsFailed", String.valueOf(n[5])}, {"totalProcessingTime", "0"},
            {"apiActiveProcessingTime", "0"}, {"apexProcessingTime", "0"}};
        for (String[] f : fields) {
            if (f[1] != null) {
                CrmStandIn.element(out, f[0], f[1]);
            }
        }
        return out.append("</jobInfo>").toString();
    }

    /** A batchInfo; ns is "" for a root element (it then carries the namespace), null inside a list. */
    private static String batchInfo(Job job, Batch b, String ns) {
        StringBuilder out = new StringBuilder(ns == null ? "<batchInfo>" : "<batchInfo xmlns=\"" + NS + "\">");
        String[][] fields = {{"id", b.id}, {"jobId", job.id}, {"state", b.state}, {"stateMessage", b.stateMessage},
            {"createdDate", b.createdDate}, {"systemModstamp", b.modstamp},
            {"numberRecordsProcessed", String.valueOf(b.processed)}, {"numberRecordsFailed", String.valueOf(b.failed)},
            {"totalProcessingTime", "0"}, {"apiActiveProcessingTime", "0"}, {"apexProcessingTime", "0"}};
        for (String[] f : fields) {
            if (f[1] != null) {
                CrmStandIn.element(out, f[0], f[1]);
            }
        }
        return out.append("</batchInfo>").toString();
    }
}
