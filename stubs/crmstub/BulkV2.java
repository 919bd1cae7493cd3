/*
 * Stand-in for the CRM service's Bulk API 2.0 ingest jobs (REST under
 * /services/data/v<version>/jobs/ingest, JSON job info, CSV data), used only by tests and local
 * runs: it creates jobs, takes their CSV, runs its rows against the in-memory org through
 * SoapWrites when a job is closed, and answers the jobs' info, result CSVs and errors. Nothing
 * here talks to the real service.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bulk API 2.0 ingest jobs: POST creates one (state Open), PUT on its contentUrl takes its CSV,
 * PATCH to UploadComplete runs the rows (JobComplete) and to Aborted stops it, GET gives its info
 * or its successfulResults, failedResults and unprocessedrecords CSVs, DELETE removes it. Failures
 * answer the service's JSON list of errorCode and message, with the HTTP status of the code.
 */
final class BulkV2 {
    private static final Pattern PATH = Pattern.compile("/services/data/v([\\d.]+)/jobs/ingest(?:/([^/]+)(?:/(\\w+))?)?/?");
    private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, String> DELIMITERS = Map.of("COMMA", ",", "TAB", "\t", "PIPE", "|",
        "SEMICOLON", ";", "CARET", "^", "BACKQUOTE", "`");

    /** A job: its info, in the service's member order, its CSV and the result rows of each kind. */
    private static final class Job {
        final LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        String data;
        final Map<String, List<List<String>>> results = new HashMap<>();
        List<String> header = new ArrayList<>();
    }

    private final OrgData org;
    private final SoapWrites writes;
    private final CrmStandIn standIn;
    private final Map<String, Job> jobs = new HashMap<>();
    private final BulkV1 v1;

    BulkV2(OrgData org, SoapWrites writes, CrmStandIn standIn, BulkV1 v1) {
        this.org = org;
        this.writes = writes;
        this.standIn = standIn;
        this.v1 = v1;
    }

    /** Answers one request; the session is the bearer token of its Authorization header. */
    void handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method.toUpperCase() : ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = PATH.matcher(path);
        int status = 200;
        String type = "application/json; charset=UTF-8";
        String answer;
        try {
            if (!m.matches()) {
                throw new CrmStandIn.Fault("NOT_FOUND", "The requested resource does not exist");
            }
            String userId = standIn.session(auth == null ? null : auth.replaceFirst("(?i)^(Bearer|OAuth)\\s+", "")).userId;
            synchronized (org) {
                if (m.group(2) == null && method.equals("POST")) {
                    answer = json(create(m.group(1), body, userId).info);
                } else if (m.group(2) == null) {
                    throw new CrmStandIn.Fault("METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed. Allowed are POST");
                } else if (m.group(3) == null) {
                    answer = job(m.group(2), method, body);
                    status = answer == null ? 204 : 200;
                } else if (m.group(3).equals("batches") && method.equals("PUT")) {
                    upload(find(m.group(2)), body);
                    status = 201;
                    answer = null;
                } else {
                    type = "text/csv";
                    answer = results(find(m.group(2)), m.group(3));
                }
            }
        } catch (CrmStandIn.Fault f) {
            status = f.code.equals("NOT_FOUND") ? 404 : f.code.equals("INVALID_SESSION_ID") ? 401
                : f.code.equals("METHOD_NOT_ALLOWED") ? 405 : 400;
            answer = "[{\"errorCode\":" + quote(f.code) + ",\"message\":" + quote(f.getMessage()) + "}]";
        }
        if (answer == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** POST: a new Open job from the request's object, operation, delimiter and line ending. */
    private Job create(String version, String body, String userId) {
        Map<String, String> req = new HashMap<>();
        for (Matcher mm = MEMBER.matcher(body); mm.find();) {
            req.put(mm.group(1), mm.group(2).replaceAll("\\\\(.)", "$1"));
        }
        OrgData.SObject obj = org.object(req.get("object"));
        String operation = req.get("operation");
        if (obj == null) {
            throw new CrmStandIn.Fault("INVALIDJOB", "Unable to find object: " + req.get("object"));
        }
        if (!List.of("insert", "update", "upsert", "delete").contains(operation)) {
            throw new CrmStandIn.Fault("INVALIDJOB", "Invalid operation: " + operation);
        }
        if (operation.equals("upsert") && req.get("externalIdFieldName") == null) {
            throw new CrmStandIn.Fault("INVALIDJOB", "External ID was blank for " + obj.name + ". An External ID must be specified for upsert.");
        }
        String delimiter = req.getOrDefault("columnDelimiter", "COMMA");
        String lineEnding = req.getOrDefault("lineEnding", "LF");
        if (!DELIMITERS.containsKey(delimiter) || !List.of("LF", "CRLF").contains(lineEnding)
            || !req.getOrDefault("contentType", "CSV").equals("CSV")) {
            throw new CrmStandIn.Fault("INVALIDJOB", "Invalid contentType, columnDelimiter or lineEnding");
        }
        String id = v1.newId("750");
        String now = OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
        Job job = new Job();
        job.info.put("id", id);
        job.info.put("operation", operation);
        job.info.put("object", obj.name);
        job.info.put("createdById", userId);
        job.info.put("createdDate", now);
        job.info.put("systemModstamp", now);
        job.info.put("state", "Open");
        if (operation.equals("upsert")) {
            job.info.put("externalIdFieldName", req.get("externalIdFieldName"));
        }
        job.info.put("concurrencyMode", "Parallel");
        job.info.put("contentType", "CSV");
        job.info.put("apiVersion", Double.valueOf(version));
        job.info.put("contentUrl", "services/data/v" + version + "/jobs/ingest/" + id + "/batches");
        job.info.put("jobType", "V2Ingest");
        job.info.put("lineEnding", lineEnding);
        job.info.put("columnDelimiter", delimiter);
        job.info.put("numberRecordsProcessed", 0);
        job.info.put("numberRecordsFailed", 0);
        jobs.put(id, job);
        return job;
    }

    private Job find(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new CrmStandIn.Fault("NOT_FOUND", "The requested resource does not exist");
        }
        return job;
    }

    /** GET gives the job's info, PATCH sets its state, DELETE removes it (null: no content). */
    private String job(String id, String method, String body) {
        Job job = find(id);
        Object state = job.info.get("state");
        if (method.equals("DELETE")) {
            if (state.equals("Open")) {
                throw new CrmStandIn.Fault("INVALIDJOBSTATE", "Deleting the job is not allowed in the job's current state: " + state);
            }
            jobs.remove(id);
            return null;
        }
        if (method.equals("PATCH")) {
            Matcher mm = MEMBER.matcher(body);
            String to = mm.find() && mm.group(1).equals("state") ? mm.group(2) : null;
            if (!("UploadComplete".equals(to) && state.equals("Open") || "Aborted".equals(to)
                && (state.equals("Open") || state.equals("UploadComplete")))) {
                throw new CrmStandIn.Fault("INVALIDJOBSTATE", "Invalid state transition from " + state + " to " + to);
            }
            job.info.put("state", to);
            job.info.put("systemModstamp", OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC)));
            run(job, to.equals("UploadComplete"));
        } else if (!method.equals("GET")) {
            throw new CrmStandIn.Fault("METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed. Allowed are GET,PATCH,DELETE");
        }
        return json(job.info);
    }

    /** PUT on the contentUrl: the job's CSV, taken while the job is Open. */
    private void upload(Job job, String body) {
        if (!job.info.get("state").equals("Open")) {
            throw new CrmStandIn.Fault("INVALIDJOBSTATE", "Data can only be uploaded to an Open job; the job is " + job.info.get("state"));
        }
        job.data = body;
    }

    /**
     * Splits the job's CSV into its header and rows, then runs each row (when process, else keeps
     * them all unprocessed). An empty value leaves the field out and #N/A sets it to null.
     */
    private void run(Job job, boolean process) {
        String delimiter = DELIMITERS.get((String) job.info.get("columnDelimiter"));
        List<List<String>> rows = parse(job.data == null ? "" : job.data, delimiter.charAt(0));
        job.header = rows.isEmpty() ? new ArrayList<>() : rows.remove(0);
        String operation = (String) job.info.get("operation");
        OrgData.SObject obj = org.object((String) job.info.get("object"));
        String now = OrgData.DATETIME_OUT.format(OffsetDateTime.now(ZoneOffset.UTC));
        int failed = 0;
        for (String kind : List.of("successfulresults", "failedresults", "unprocessedrecords")) {
            job.results.put(kind, new ArrayList<>());
        }
        for (List<String> row : rows) {
            if (!process) {
                job.results.get("unprocessedrecords").add(row);
                continue;
            }
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < job.header.size() && i < row.size(); i++) {
                String name = job.header.get(i).trim();
                if (!row.get(i).isEmpty()) {
                    values.put(name.equalsIgnoreCase("Id") ? "Id" : name.contains(".") ? "@" + name : name,
                        row.get(i).equals("#N/A") ? null : row.get(i));
                }
            }
            String[] r = writes.row(operation, obj, values, (String) job.info.get("externalIdFieldName"), now);
            List<String> out = new ArrayList<>();
            out.add(r[1] == null ? r[0] : "");
            out.add(r[1] == null ? r[5] : r[1] + ":" + r[2] + ":" + (r[3] == null ? "" : r[3]) + " --");
            out.addAll(row);
            job.results.get(r[1] == null ? "successfulresults" : "failedresults").add(out);
            failed += r[1] == null ? 0 : 1;
        }
        job.info.put("numberRecordsProcessed", process ? rows.size() : 0);
        job.info.put("numberRecordsFailed", failed);
        job.info.put("state", process ? "JobComplete" : "Aborted");
    }

    /** A result CSV of the job, in its delimiter and line ending; none before the job has run. */
    private String results(Job job, String kind) {
        List<List<String>> rows = job.results.get(kind.toLowerCase());
        if (!List.of("successfulresults", "failedresults", "unprocessedrecords").contains(kind.toLowerCase())) {
            throw new CrmStandIn.Fault("NOT_FOUND", "The requested resource does not exist");
        }
        List<String> header = new ArrayList<>(job.header);
        if (!kind.equalsIgnoreCase("unprocessedrecords")) {
            header.addAll(0, List.of("sf__Id", kind.equalsIgnoreCase("failedResults") ? "sf__Error" : "sf__Created"));
        }
        String delimiter = DELIMITERS.get((String) job.info.get("columnDelimiter"));
        String eol = job.info.get("lineEnding").equals("CRLF") ? "\r\n" : "\n";
        StringBuilder out = new StringBuilder();
        List<List<String>> all = new ArrayList<>();
        all.add(header);
        all.addAll(rows == null ? List.of() : rows);
        for (List<String> row : all) {
            for (int i = 0; i < row.size(); i++) {
                out.append(i > 0 ? delimiter : "").append('"').append(row.get(i).replace("\"", "\"\"")).append('"');
            }
            out.append(eol);
        }
        return out.toString();
    }

    /** CSV rows: quoted values may hold the delimiter, quotes (doubled) and line breaks. */
    private static List<List<String>> parse(String text, char delimiter) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append(c);
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                row.add(value.toString());
                value.setLength(0);
            } else if (c == '\n') {
                row.add(value.toString());
                rows.add(row);
                row = new ArrayList<>();
                value.setLength(0);
            } else if (c != '\r') {
                value.append(c);
            }
        }
        if (value.length() > 0 || !row.isEmpty()) {
            row.add(value.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String json(Map<String, Object> info) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> e : info.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
                .append(e.getValue() instanceof String ? quote((String) e.getValue()) : String.valueOf(e.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
