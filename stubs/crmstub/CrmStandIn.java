/*
 * Stand-in for the CRM service, used only by tests and local runs: a server on 127.0.0.1 that
 * answers the service's SOAP enterprise API (login, describeGlobal, describeSObject, query,
 * queryAll, queryMore, and through SoapWrites create, update, upsert, delete, undelete, merge and
 * getDeleted, through SoapProcs convertLead and getUpdated, and getUserInfo), through BulkV1 the
 * Bulk API v1, through BulkV2 the Bulk API 2.0 ingest jobs and through MetadataApi the Metadata
 * API, from the org in org-data.xml. Nothing here talks to the real service.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CRM service stand-in: an HTTPS listener for the SOAP login (the driver forces https on its
 * LoginURL) and a plain-HTTP listener, which the login's serverUrl and metadataServerUrl name,
 * for every other call. Both listeners run the same dispatch. Started in-process by tests with
 * {@link #start(int, int)} or standalone with {@link #main(String[])}.
 */
public final class CrmStandIn {

    /** A SOAP fault: code is the service's exception code (sent as sf:CODE) or a soapenv: code. */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A login session: the user and the time of its last call. */
    static final class Session {
        final String userId;
        long lastUsed = System.currentTimeMillis();

        Session(String userId) {
            this.userId = userId;
        }
    }

    /** The wire namespace of the enterprise API (the one the driver sends and reads). */
    private static final String ENTERPRISE_NS = "urn:enterprise.soap.sforce.com";
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final int MAX_CURSORS = 100;
    private volatile int pageLimit = 2000;
    private static final Pattern SOAP_PATH = Pattern.compile("/services/Soap/(\\w)/(\\d+\\.\\d+)");
    private static final List<String> DATA_CALLS = Arrays.asList("describeGlobal", "describeSObject", "query",
        "queryAll", "queryMore", "create", "update", "upsert", "delete", "undelete", "merge", "getDeleted",
        "convertLead", "getUpdated", "getUserInfo");
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final OrgData org;
    private final Soql soql;
    private final SoapWrites writes;
    private final SoapProcs procs;
    private final BulkV2 bulkV2;
    private final MetadataApi metadata;
    private final OAuthStandIn oauth;
    private final BulkV1 bulk;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String certPath;
    private final Map<String, Session> sessions = new HashMap<>();
    private final LinkedHashMap<String, Soql.Result> cursors = new LinkedHashMap<>();
    private final AtomicInteger apiCalls = new AtomicInteger();
    private final AtomicInteger logins = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private int cursorCount;

    private CrmStandIn(int httpsPort, int httpPort) throws Exception {
        org = new OrgData(locate("org-data.xml"));
        soql = new Soql(org);
        writes = new SoapWrites(org);
        procs = new SoapProcs(org);
        bulk = new BulkV1(org, soql, writes, sid -> session(BulkV1.sessionHeader(sid)).userId);
        bulkV2 = new BulkV2(org, writes, this, bulk);
        metadata = new MetadataApi(org);
        oauth = new OAuthStandIn(org, this);
        certPath = locate("standin-cert.pem").getAbsolutePath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(locate("standin.p12"))) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "crm-standin");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    /** Starts the stand-in on 127.0.0.1; a port of 0 picks a free one. */
    public static CrmStandIn start(int httpsPort, int httpPort) throws IOException {
        try {
            return new CrmStandIn(httpsPort, httpPort);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot start the CRM stand-in: " + e, e);
        }
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** The count of the logins it has accepted. */
    public int getLogins() {
        return logins.get();
    }

    /** Absolute path of the PEM certificate of the HTTPS listener (the driver's SSLServerCert). */
    public String getCertPath() {
        return certPath;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the stand-in until killed. Arguments: [https port [http port]], default 0 0. */
    public static void main(String[] args) throws IOException {
        CrmStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
            args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("CRM service stand-in on 127.0.0.1");
        System.out.println("https port: " + s.getHttpsPort());
        System.out.println("http port: " + s.getHttpPort());
        System.out.println("login URL: https://127.0.0.1:" + s.getHttpsPort() + "/services/Soap/c/51.0");
        System.out.println("cert: " + s.getCertPath());
        System.out.flush();
    }

    /**
     * Finds a file of stubs/crmstub/: beside the data file named by the system property
     * crmstub.data, else by walking up from the working directory.
     */
    static File locate(String name) throws IOException {
        String data = System.getProperty("crmstub.data");
        if (data != null) {
            File f = new File(data).getAbsoluteFile();
            File candidate = name.equals("org-data.xml") ? f : new File(f.getParentFile(), name);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/crmstub/" + name);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException("cannot find stubs/crmstub/" + name + " (set -Dcrmstub.data=<path of org-data.xml>)");
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/services/Soap/") && ex.getRequestMethod().equals("POST")) {
                soap(ex, path);
            } else if (path.contains("/analytics/reports/")) {
                synchronized (org) {
                    new Reports(org, soql).answer(ex, sessions.keySet());
                }
            } else if (path.startsWith("/services/data/")) {
                bulkV2.handle(ex, path);
            } else if (path.startsWith("/services/oauth2/") || path.startsWith("/idp/")) {
                oauth.handle(ex, path);
            } else if (path.startsWith("/services/async/")) {
                bulk.handle(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "The CRM stand-in has no resource " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", "CRM stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- SOAP --------------------------------------------------------------------------------

    /** Parses the envelope (namespaces ignored), runs the call named by the first Body child. */
    private void soap(HttpExchange ex, String path) throws IOException {
        int calls = apiCalls.incrementAndGet();
        int status = 200;
        StringBuilder body = new StringBuilder();
        try {
            Element envelope;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                envelope = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            } catch (Exception e) {
                throw new Fault("soapenv:Client", "Unable to parse the request: " + e.getMessage());
            }
            Element call = firstChild(firstChild(envelope, "Body"), null);
            if (call == null) {
                throw new Fault("soapenv:Client", "The request has no call in its Body");
            }
            Element header = firstChild(envelope, "Header");
            synchronized (org) {
                dispatch(body, call, header, path);
            }
        } catch (Fault f) {
            status = 500;
            body.setLength(0);
            writeFault(body, f);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns=\"" + ENTERPRISE_NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:sf=\"urn:sobject.enterprise.soap.sforce.com\"><soapenv:Header><LimitInfoHeader><limitInfo>"
            + "<current>" + calls + "</current><limit>" + org.orgProps.getOrDefault("apiLimit", "15000")
            + "</limit><type>API REQUESTS</type></limitInfo></LimitInfoHeader></soapenv:Header>"
            + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
        send(ex, status, "text/xml; charset=utf-8", xml);
    }

    private void dispatch(StringBuilder out, Element call, Element header, String path) {
        String method = call.getLocalName();
        for (String known : DATA_CALLS) {
            method = known.equalsIgnoreCase(method) ? known : method;
        }
        if (method.equalsIgnoreCase("login")) {
            login(out, call, path);
            return;
        }
        if (!SOAP_PATH.matcher(path).find()) {
            throw new Fault("UNSUPPORTED_API_VERSION", "Invalid Api version specified on URL");
        }
        if (path.startsWith("/services/Soap/m/")) {
            session(header);
            metadata.call(out, method, call);
            return;
        }
        if (!DATA_CALLS.contains(method)) {
            throw new Fault("soapenv:Client", "No operation available for request {" + ENTERPRISE_NS + "}" + method);
        }
        session(header);
        switch (method) {
            case "describeGlobal":
                describeGlobal(out);
                break;
            case "describeSObject":
                describeSObject(out, param(call, "sObjectType"));
                break;
            case "create":
            case "update":
            case "upsert":
            case "delete":
            case "undelete":
            case "merge":
                writes.write(out, call, method, "true".equalsIgnoreCase(header == null ? null : find(header, "allOrNone")));
                break;
            case "getDeleted":
                writes.getDeleted(out, call);
                break;
            case "convertLead":
                procs.convertLead(out, call);
                break;
            case "getUpdated":
                procs.getUpdated(out, call);
                break;
            case "getUserInfo":
                out.append("<getUserInfoResponse><result>");
                userInfo(out, org.record(session(header).userId));
                out.append("</result></getUserInfoResponse>");
                break;
            case "queryMore":
                queryMore(out, param(call, "queryLocator"), batchSize(header));
                break;
            default:
                String text = param(call, "queryString");
                if (text == null || text.trim().isEmpty()) {
                    throw new Fault("MALFORMED_QUERY", "The query string is missing");
                }
                page(out, method + "Response", soql.run(text, method.equals("queryAll")), null, 0, batchSize(header));
        }
    }

    /** Checks the SessionHeader's session id; an unknown or expired one gives INVALID_SESSION_ID. */
    private Session session(Element header) {
        return session(header == null ? null : find(header, "sessionId"));
    }

    /** Checks a session id (a SOAP SessionHeader's or a REST call's bearer token). */
    Session session(String sid) {
        Session s = sid == null ? null : sessions.get(sid.trim());
        long valid = Long.parseLong(org.orgProps.getOrDefault("sessionSeconds", "7200")) * 1000;
        if (s == null || valid > 0 && System.currentTimeMillis() - s.lastUsed > valid) {
            if (s != null) {
                sessions.remove(sid.trim());
            }
            throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
        }
        s.lastUsed = System.currentTimeMillis();
        return s;
    }

    /** login: the password must be the user's Password followed by its SecurityToken. */
    private void login(StringBuilder out, Element call, String path) {
        String username = param(call, "username");
        String password = param(call, "password");
        Map<String, String> u = username == null ? null : org.user(username.trim());
        if (u == null || password == null || "false".equals(u.get("IsActive"))
            || !password.equals(nz(u.get("Password")) + nz(u.get("SecurityToken")))) {
            throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        }
        logins.incrementAndGet();
        String sid = openSession(u.get("Id"));
        Matcher m = SOAP_PATH.matcher(path);
        boolean found = m.find();
        String api = found ? m.group(1) : "c";
        String version = found ? m.group(2) : "51.0";
        String base = "http://127.0.0.1:" + getHttpPort() + "/services/Soap/";
        out.append("<loginResponse><result>");
        element(out, "metadataServerUrl", base + "m/" + version + "/" + org.orgId);
        element(out, "passwordExpired", "false");
        element(out, "sandbox", "false");
        element(out, "serverUrl", base + api + "/" + version + "/" + org.orgId);
        element(out, "sessionId", sid);
        element(out, "userId", u.get("Id"));
        out.append("<userInfo>");
        userInfo(out, u);
        out.append("</userInfo></result></loginResponse>");
    }

    /** A new session of the user (a login's session id, or an OAuth access token). */
    String openSession(String userId) {
        StringBuilder sid = new StringBuilder(org.orgId.substring(0, 15));
        for (int i = 0; i < 40; i++) {
            sid.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        synchronized (org) {
            sessions.put(sid.toString(), new Session(userId));
        }
        return sid.toString();
    }

    /** The userInfo block of the login answer, from the user's record and the org. */
    private void userInfo(StringBuilder out, Map<String, String> u) {
        String currency = org.orgProps.getOrDefault("currency", "USD");
        OrgData.SObject user = org.object("User");
        String[][] values = {{"accessibilityMode", "false"}, {"chatterExternal", "false"},
            {"currencySymbol", Currency.getInstance(currency).getSymbol(Locale.US)},
            {"orgAttachmentFileSizeLimit", "5242880"}, {"orgDefaultCurrencyIsoCode", currency},
            {"orgDisallowHtmlAttachments", "false"}, {"orgHasPersonAccounts", "false"},
            {"organizationId", org.orgId}, {"organizationMultiCurrency", "false"}, {"organizationName", org.orgName},
            {"profileId", u.get("ProfileId")}, {"roleId", u.get("UserRoleId")},
            {"sessionSecondsValid", org.orgProps.getOrDefault("sessionSeconds", "7200")},
            {"userDefaultCurrencyIsoCode", null}, {"userEmail", u.get("Email")},
            {"userFullName", org.get(user, u, user.field("Name"))}, {"userId", u.get("Id")},
            {"userLanguage", u.get("LanguageLocaleKey")}, {"userLocale", u.get("LocaleSidKey")},
            {"userName", u.get("Username")}, {"userTimeZone", u.get("TimeZoneSidKey")},
            {"userType", u.get("UserType")}, {"userUiSkin", "Theme3"}};
        for (String[] v : values) {
            element(out, v[0], v[1]);
        }
    }

    private void describeGlobal(StringBuilder out) {
        out.append("<describeGlobalResponse><result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
        for (OrgData.SObject o : org.objects.values()) {
            out.append("<sobjects>");
            for (Map.Entry<String, String> p : o.props.entrySet()) {
                element(out, p.getKey(), p.getValue());
            }
            out.append("</sobjects>");
        }
        out.append("</result></describeGlobalResponse>");
    }

    /** describeSObject: object properties, child relationships and fields, in the service's order. */
    private void describeSObject(StringBuilder out, String name) {
        OrgData.SObject o = org.object(name);
        if (o == null) {
            throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        }
        TreeMap<String, String> props = new TreeMap<>(o.props);
        props.put("childRelationships", null);
        props.put("fields", null);
        out.append("<describeSObjectResponse><result>");
        for (Map.Entry<String, String> p : props.entrySet()) {
            if (p.getKey().equals("childRelationships")) {
                for (Object[] cr : org.childRelationships(o)) {
                    OrgData.Field f = (OrgData.Field) cr[1];
                    out.append("<childRelationships>");
                    element(out, "cascadeDelete", (String) f.props.get("cascadeDelete"));
                    element(out, "childSObject", ((OrgData.SObject) cr[0]).name);
                    element(out, "deprecatedAndHidden", "false");
                    element(out, "field", f.name);
                    if (f.childRelationship != null) {
                        element(out, "relationshipName", f.childRelationship);
                    }
                    element(out, "restrictedDelete", "false");
                    out.append("</childRelationships>");
                }
            } else if (p.getKey().equals("fields")) {
                for (OrgData.Field f : o.fields.values()) {
                    out.append("<fields>");
                    writeFieldProps(out, f);
                    out.append("</fields>");
                }
            } else {
                element(out, p.getKey(), p.getValue());
            }
        }
        out.append("</result></describeSObjectResponse>");
    }

    @SuppressWarnings("unchecked")
    private static void writeFieldProps(StringBuilder out, OrgData.Field f) {
        for (Map.Entry<String, Object> p : f.props.entrySet()) {
            if (p.getKey().equals("picklistValues")) {
                for (String[] v : (List<String[]>) p.getValue()) {
                    out.append("<picklistValues><active>true</active>");
                    element(out, "defaultValue", v[2]);
                    element(out, "label", v[1]);
                    element(out, "value", v[0]);
                    out.append("</picklistValues>");
                }
            } else if (p.getValue() instanceof List) {
                for (Object v : (List<Object>) p.getValue()) {
                    element(out, p.getKey(), String.valueOf(v));
                }
            } else {
                element(out, p.getKey(), (String) p.getValue());
            }
        }
    }

    /**
     * The QueryOptions batch size: 500 by default, at most 2000 (smaller ones are kept as asked),
     * and never more than the page limit.
     */
    private int batchSize(Element header) {
        String v = header == null ? null : find(header, "batchSize");
        int asked;
        try {
            asked = v == null ? 500 : Math.max(1, Math.min(2000, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            asked = 500;
        }
        return Math.min(asked, pageLimit);
    }

    /**
     * The most records one query answer holds, whatever batch size is asked: the service may
     * answer with fewer, and a small limit makes the driver page with queryMore.
     */
    public void setPageLimit(int records) {
        pageLimit = records;
    }

    /** How long, in seconds, a session stays valid after its last call (0: for ever). */
    public void setSessionSeconds(int seconds) {
        synchronized (org) {
            org.orgProps.put("sessionSeconds", String.valueOf(seconds));
        }
    }

    /**
     * While set, a Bulk API v1 job is aborted as soon as a batch is added to it, as its owner may
     * do meanwhile: the batch is left NotProcessed.
     */
    public void setAbortBulkJobs(boolean abort) {
        bulk.abortJobs = abort;
    }

    /** queryMore: the locator is "cursor-offset"; the rows are the ones kept when the query ran. */
    private void queryMore(StringBuilder out, String locator, int batch) {
        int dash = locator == null ? -1 : locator.lastIndexOf('-');
        Soql.Result r = dash < 0 ? null : cursors.get(locator.substring(0, dash).trim());
        int start = -1;
        try {
            start = r == null ? -1 : Integer.parseInt(locator.substring(dash + 1).trim());
        } catch (NumberFormatException e) {
            start = -1;
        }
        if (start < 0 || start > r.records.size()) {
            throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        page(out, "queryMoreResponse", r, locator.substring(0, dash).trim(), start, batch);
    }

    /** Writes one page of a result; rows left over are kept under a query locator. */
    private void page(StringBuilder out, String tag, Soql.Result r, String cursor, int start, int batch) {
        int end = Math.min(r.records.size(), start + batch);
        boolean done = end >= r.records.size();
        if (!done && cursor == null) {
            cursor = OrgData.id18("01g" + String.format("%012d", ++cursorCount));
            cursors.put(cursor, r);
            if (cursors.size() > MAX_CURSORS) {
                cursors.remove(cursors.keySet().iterator().next());
            }
        } else if (done && cursor != null) {
            cursors.remove(cursor);
        }
        out.append('<').append(tag).append("><result>");
        writeResultBody(out, r, start, end, done ? null : cursor + "-" + end);
        out.append("</result></").append(tag).append('>');
    }

    private static void writeResultBody(StringBuilder out, Soql.Result r, int start, int end, String locator) {
        element(out, "done", String.valueOf(locator == null));
        element(out, "queryLocator", locator);
        for (Soql.Rec rec : r.records.subList(start, end)) {
            writeRecord(out, "records", rec);
        }
        element(out, "size", String.valueOf(r.size));
    }

    /** An sObject element: xsi:type="sf:Type", fields as sf: elements, nulls as xsi:nil. */
    private static void writeRecord(StringBuilder out, String tag, Soql.Rec rec) {
        out.append('<').append(tag).append(" xsi:type=\"sf:").append(rec.type).append("\">");
        for (Map.Entry<String, Object> v : rec.values.entrySet()) {
            String name = "sf:" + v.getKey();
            if (v.getValue() instanceof Soql.Rec) {
                writeRecord(out, name, (Soql.Rec) v.getValue());
            } else if (v.getValue() instanceof Soql.Result) {
                Soql.Result child = (Soql.Result) v.getValue();
                out.append('<').append(name).append(" xsi:type=\"QueryResult\">");
                writeResultBody(out, child, 0, child.records.size(), null);
                out.append("</").append(name).append('>');
            } else {
                element(out, name, (String) v.getValue());
            }
        }
        out.append("</").append(tag).append('>');
    }

    private static void writeFault(StringBuilder out, Fault f) {
        boolean own = !f.code.contains(":");
        out.append("<soapenv:Fault xmlns:sf=\"urn:fault.enterprise.soap.sforce.com\">");
        element(out, "faultcode", own ? "sf:" + f.code : f.code);
        element(out, "faultstring", own ? f.code + ": " + f.getMessage() : f.getMessage());
        if (own) {
            String type = f.code.equals("INVALID_LOGIN") ? "LoginFault" : f.code.equals("MALFORMED_QUERY")
                ? "MalformedQueryFault" : f.code.equals("INVALID_FIELD") ? "InvalidFieldFault"
                : f.code.equals("INVALID_TYPE") ? "InvalidSObjectFault" : f.code.equals("INVALID_QUERY_LOCATOR")
                ? "InvalidQueryLocatorFault" : "UnexpectedErrorFault";
            out.append("<detail><sf:").append(type).append(" xsi:type=\"sf:").append(type).append("\">");
            element(out, "sf:exceptionCode", f.code);
            element(out, "sf:exceptionMessage", f.getMessage());
            out.append("</sf:").append(type).append("></detail>");
        }
        out.append("</soapenv:Fault>");
    }

    // ---- XML helpers -------------------------------------------------------------------------

    static void element(StringBuilder out, String name, String value) {
        if (value == null) {
            out.append('<').append(name).append(" xsi:nil=\"true\"/>");
            return;
        }
        out.append('<').append(name).append('>');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;"
                : c == '\r' ? "&#13;" : String.valueOf(c));
        }
        out.append("</").append(name).append('>');
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equalsIgnoreCase(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Text of a direct child, by local name, case-insensitively; null if absent. */
    static String param(Element call, String name) {
        Element e = firstChild(call, name);
        return e == null ? null : e.getTextContent();
    }

    /** Text of the first descendant with this local name, case-insensitively; null if absent. */
    private static String find(Element root, String name) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (name.equalsIgnoreCase(n.getLocalName())) {
                    return n.getTextContent();
                }
                String inner = find((Element) n, name);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
