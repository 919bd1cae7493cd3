package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP(S) request (POST of a text body unless another method is given), configured from the
 * inputs of the operation or row it is made with, which setOption may override: url (when setUrl
 * is not called; SoapClient.buildRequest sets it), soapaction, sslcert, timeout (seconds, 60 by
 * default, 0 for none), proxy_server, proxy_port, proxy_user, proxy_password, proxy_authscheme,
 * proxy_exceptions, proxy_autodetect, firewall_type, firewall_server, firewall_port,
 * firewall_user, firewall_password and logfile. HttpURLConnection knows no PATCH:
 * a PATCH is sent as a POST carrying X-HTTP-Method-Override: PATCH, which the service honours.
 * <p>
 * sslcert names the one certificate the server must present: its PEM text, the path of a file
 * holding it, or its SHA-1, SHA-256 or MD5 thumbprint in hex; "*" accepts any certificate. Blank
 * or TRUSTED keeps the JDK's default trust.
 * <p>
 * An XML answer is read into rows: with output mappings (XPath to column) a row takes the mapped
 * values, and with a record path each element found there gives one row (paths below the record
 * path are read inside it); when all columns are asked for, every child element of a record
 * becomes a column too, nested ones named parent_child (errors_statusCode).
 */
public class HttpRequest {
    private final Object inputs;
    private String url;
    private String contentType;
    private final Hashtable<String, String> headers = new Hashtable<String, String>();
    private boolean trustAll;
    private boolean cookieEnabled;
    private String cookies;
    private boolean closeConnection;
    private final Vector<String> maskedHeaders = new Vector<String>(Arrays.asList("Authorization"));
    private final Vector<String> maskedParams = new Vector<String>(Arrays.asList("password"));
    private Hashtable mappings;
    private ArrayList<String> recordPaths = new ArrayList<String>();
    private boolean allColumns;
    private ArrayList<OutputRow> outputRows = new ArrayList<OutputRow>();
    private ActionHandler handler;
    private HttpURLConnection connection;
    private final Hashtable<String, String> options = new Hashtable<String, String>();
    private String ntlmChallenge;
    /**
     * The headers of the last answer, found by name ignoring case.
     */
    final Map<String, String> responseHeaders = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    int statusCode;
    String statusText;

    /**
     * The inputs come from a RequestContext, an InputRecord or a row.
     */
    public HttpRequest(Object inputs) {
        this.inputs = inputs;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setAuthorization(String value) {
        setHeader("Authorization", value);
    }

    public void setAccept(String value) {
        setHeader("Accept", value);
    }

    /**
     * The format the answer is asked in: "json" asks for application/json unless an Accept header
     * is set.
     */
    public void setFormat(String format) {
        if ("json".equalsIgnoreCase(format) && !headers.containsKey("Accept")) {
            setAccept("application/json");
        }
    }

    public void setResponseFormat(String format) {
        setFormat(format);
    }

    /**
     * The content encoding asked of the service: NONE (identity) or GZIP; a gzip answer is unpacked.
     */
    public void setEncoding(String encoding) {
        setHeader("Accept-Encoding", "NONE".equalsIgnoreCase(encoding) ? "identity" : encoding.toLowerCase());
    }

    /**
     * Sets an option given as "name=value", which is read in place of the input of that name.
     */
    public void setOption(String option) {
        int eq = option.indexOf('=');
        options.put(eq < 0 ? option.toLowerCase() : option.substring(0, eq).toLowerCase(), eq < 0 ? "true" : option.substring(eq + 1));
    }

    public void setOther(String option) {
        setOption(option);
    }

    /**
     * "1.0" makes it one request per connection: the connection is closed after the answer.
     */
    public void setHttpVersion(String version) {
        closeConnection = "1.0".equals(version);
    }

    /**
     * Accepts any server certificate, whatever sslcert says.
     */
    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }

    /**
     * Keeps the cookies an answer sets and sends them with the next request made by this object.
     */
    public void setCookieEnabled(boolean enabled) {
        cookieEnabled = enabled;
    }

    /**
     * Names of headers whose values the log file shows as ****.
     */
    public Vector<String> getMaskedHeaders() {
        return maskedHeaders;
    }

    /**
     * Names of body parameters (name=value or an element) whose values the log file shows as ****.
     */
    public Vector<String> getMaskedParams() {
        return maskedParams;
    }

    public void setHandler(ActionHandler handler) {
        this.handler = handler;
    }

    /**
     * Maps XPaths of the answer to columns; each record path splits the answer into rows (none:
     * one row); allColumns adds every child element of a record as a column.
     */
    public void setOutputMappings(Hashtable mappings, ArrayList<String> recordPaths, boolean allColumns) {
        this.mappings = mappings;
        this.recordPaths = recordPaths == null ? new ArrayList<String>() : recordPaths;
        this.allColumns = allColumns;
    }

    public ArrayList getOutputRows() {
        return outputRows;
    }

    /**
     * Posts the body and returns the answer's text. With output mappings the answer is read into
     * the output rows whatever its status, as the mappings may read a fault; without them an error
     * status raises the fault.
     */
    public String sendRequest(String body) throws ConnectorException {
        String answer = send(body);
        if (mappings != null) {
            outputRows = parse(answer, recordPaths);
        } else if (statusCode >= 300) {
            throw fault(answer);
        }
        return answer;
    }

    /**
     * Posts the body and splits the answer at the record path into rows. Each row is made the
     * current row of the context this request was made with and handed to the handler's
     * collectRowErrors; then all rows go to its handleRecords. An error status raises the fault.
     */
    public void sendAndParse(String body, Hashtable mappings, String recordPath, boolean allColumns) throws ConnectorException {
        String answer = send(body);
        if (statusCode >= 300) {
            throw fault(answer);
        }
        parseResponse(answer, mappings, recordPath, allColumns);
    }

    /**
     * Posts the body and hands each element at the record path, as a row of its child elements
     * (a row with the one column "_" when it holds only text), to the handler.
     */
    public void setBody(String body, String recordPath) throws ConnectorException {
        sendAndParse(body, null, recordPath, true);
    }

    /**
     * Reads an answer had already into rows of the record's child elements, for the handler.
     */
    public void extractResult(String answer, String recordPath) throws ConnectorException {
        parseResponse(answer, null, recordPath, true);
    }

    /**
     * Reads an answer had already as sendAndParse reads it. Without mappings to read it into
     * rows, a SOAP fault in the answer is raised.
     */
    public void parseResponse(String answer, Hashtable mappings, String recordPath, boolean allColumns) throws ConnectorException {
        this.mappings = mappings;
        this.allColumns = allColumns;
        ConnectorException fault = mappings == null ? soapFault(answer) : null;
        if (fault != null) {
            throw fault;
        }
        outputRows = parse(answer, recordPath == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(recordPath)));
        if (handler != null) {
            for (OutputRow row : outputRows) {
                ((RequestContext) inputs).setCurrentRow((DatabaseObject) row);
                handler.collectRowErrors((RequestContext) inputs);
            }
            handler.handleRecords(outputRows);
        }
    }

    /**
     * Posts the body and returns the answer's text whatever its status, which statusCode keeps.
     */
    String send(String body) throws ConnectorException {
        return send("POST", body);
    }

    /**
     * Sends the request with the method (the body, when not null, unless it is a GET) and returns
     * the answer's text whatever its status; statusCode, statusText and responseHeaders keep the
     * rest of the answer.
     */
    String send(String method, String body) throws ConnectorException {
        String target = url != null ? url : input("url");
        if (PlatformUtils.isBlank(target)) {
            throw new ConnectorException("HttpException", "No URL to send the request to.");
        }
        try {
            URL address = new URL(target);
            ProxySettings proxy = proxy(address);
            boolean socks = proxy == null && firewall().type() == Proxy.Type.SOCKS;
            if (socks && address.getProtocol().equals("http")) {
                // the JDK's SOCKS client, whose version is the JVM's and which sends no credentials
                connection = (HttpURLConnection) address.openConnection(firewall());
            } else if (proxy == null || address.getProtocol().equals("https")) {
                connection = (HttpURLConnection) (proxy != null || socks ? address.openConnection(Proxy.NO_PROXY) : address.openConnection());
            } else {
                connection = (HttpURLConnection) address.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getServer(), proxy.getPort())));
                String authorization = proxy.getScheme() == 4 ? proxy.ntlmAuthorization(ntlmChallenge) : proxy.getAuthorization();
                if (authorization.length() > 0) {
                    connection.setRequestProperty("Proxy-Authorization", authorization);
                }
            }
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                secure(https);
                if (proxy != null || socks) {
                    https.setSSLSocketFactory(new ProxyTunnel(https.getSSLSocketFactory(), socks ? firewall(firewall()) : proxy, socks ? input("firewall_type") : "TUNNEL"));
                }
            }
            int timeout = PlatformUtils.parseInt(input("timeout"), 60) * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            boolean patch = method.equals("PATCH");
            connection.setRequestMethod(patch ? "POST" : method);
            if (patch) {
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }
            boolean output = body != null && !method.equals("GET");
            connection.setDoOutput(output);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
                if (contentType.startsWith("text/xml")) {
                    connection.setRequestProperty("SOAPAction", "\"" + PlatformUtils.valueOrDefault(input("soapaction"), "") + "\"");
                }
            }
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (output) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = connection.getResponseCode();
            statusText = connection.getResponseMessage();
            responseHeaders.clear();
            for (Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new java.util.zip.GZIPInputStream(in);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(answer);
                }
            }
            if (cookieEnabled && connection.getHeaderField("Set-Cookie") != null) {
                cookies = connection.getHeaderField("Set-Cookie").split(";")[0];
            }
            String text = answer.toString(StandardCharsets.UTF_8);
            if (closeConnection) {
                connection.disconnect();
            }
            log(method, target, body, text);
            String challenge = PlatformUtils.valueOrDefault(responseHeaders.get("Proxy-Authenticate"), "");
            if (statusCode == 407 && challenge.startsWith("NTLM ") && ntlmChallenge == null) {
                // the NTLM handshake's authenticate message goes on the connection the challenge came on
                ntlmChallenge = challenge;
                try {
                    return send(method, body);
                } finally {
                    ntlmChallenge = null;
                }
            }
            if (statusCode == 407 && proxy != null && address.getProtocol().equals("http")) {
                throw new ConnectorException("HttpException", "The proxy " + proxy.getServer() + ":" + proxy.getPort() + " refused the request: " + connection.getHeaderField(0));
            }
            return text;
        } catch (java.io.IOException | java.security.GeneralSecurityException e) {
            throw new ConnectorException("HttpException", "Unable to reach " + target + ": " + e.getMessage(), e);
        }
    }

    /**
     * The proxy the request goes through: with proxy_autodetect the one the system's settings name
     * (Windows' Internet Settings: the proxy for the URL's scheme, none for a host their
     * ProxyOverride names), where they name none proxy_server; none without either or for a host,
     * port or scheme that proxy_exceptions names, where a TUNNEL firewall takes its place, with
     * firewall_user and firewall_password as its Basic credentials. An HTTP request is sent by the proxy, an HTTPS one
     * through its CONNECT tunnel; proxy_user and proxy_password are its Basic credentials under the
     * proxy_authscheme BASIC, its NTLM ones under NTLM.
     */
    private ProxySettings proxy(URL address) {
        String server = input("proxy_server");
        String port = input("proxy_port");
        String found = PlatformUtils.toBoolean(input("proxy_autodetect"), false) && ProxySettings.readWindowsProxyEnabled(false)
                ? ProxySettings.readWindowsProxyServer(false).replaceAll("^(.*;)?" + address.getProtocol() + "=|;.*|^\\w+=.*", "") : "";
        if (found.length() > 0) {
            server = found.replaceAll(":\\d*$", "");
            port = found.substring(server.length()).replace(":", "");
        }
        if (PlatformUtils.isBlank(server) || ProxySettings.matchesBypassList(input("proxy_exceptions"), address.getHost(), address.getPort(), address.getProtocol())
                || found.length() > 0 && ProxySettings.matchesWindowsProxyOverride(address.getHost(), address.getPort(), address.getProtocol())) {
            Proxy firewall = firewall();
            return firewall.type() != Proxy.Type.HTTP ? null : firewall(firewall);
        }
        ProxySettings proxy = new ProxySettings(server, PlatformUtils.parseInt(port, 80), input("proxy_user"), input("proxy_password"));
        for (int scheme = 0; scheme <= 6; scheme++) {
            if (ProxySettings.schemeName(scheme).equalsIgnoreCase(input("proxy_authscheme"))) {
                proxy.setScheme(scheme);
            }
        }
        return proxy;
    }

    /**
     * The firewall (firewall_type SOCKS4, SOCKS5 or TUNNEL at firewall_server and firewall_port) as
     * StorageClient makes it.
     */
    private Proxy firewall() {
        return StorageClient.firewall(PlatformUtils.valueOrDefault(input("firewall_type"), ""), PlatformUtils.valueOrDefault(input("firewall_server"), ""),
                PlatformUtils.parseInt(input("firewall_port"), 1080));
    }

    /**
     * The firewall's server and port, with firewall_user and firewall_password.
     */
    private ProxySettings firewall(Proxy firewall) {
        return new ProxySettings(input("firewall_server"), ((InetSocketAddress) firewall.address()).getPort(), input("firewall_user"), input("firewall_password"));
    }

    /**
     * Lets go of the connection of the last request.
     */
    void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Trusts only the certificate that sslcert names (or any, with trustAll or "*").
     */
    private void secure(HttpsURLConnection https) throws java.io.IOException, java.security.GeneralSecurityException {
        String cert = PlatformUtils.valueOrDefault(input("sslcert"), "").trim();
        if (!trustAll && (cert.length() == 0 || cert.equalsIgnoreCase("TRUSTED"))) {
            return;
        }
        final boolean any = trustAll || cert.equals("*");
        byte[] pinned = null;
        if (!any && (cert.contains("-----BEGIN") || new File(cert).isFile())) {
            InputStream pem = cert.contains("-----BEGIN") ? new ByteArrayInputStream(cert.getBytes(StandardCharsets.US_ASCII))
                    : Files.newInputStream(new File(cert).toPath());
            try (InputStream in = pem) {
                pinned = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            }
        }
        final byte[] expected = pinned;
        final String print = cert.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
        TrustManager manager = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                byte[] der = chain[0].getEncoded();
                if (!any && !Arrays.equals(expected, der) && (expected != null || !print.equals(thumbprint("SHA-1", der))
                        && !print.equals(thumbprint("SHA-256", der)) && !print.equals(thumbprint("MD5", der)))) {
                    throw new CertificateException("The server's certificate is not the one the sslcert input names.");
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No client certificates are checked here.");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {manager}, null);
        https.setSSLSocketFactory(tls.getSocketFactory());
        // the certificate itself is pinned, so the host name it was issued for need not match
        https.setHostnameVerifier((host, peer) -> true);
    }

    private static String thumbprint(String algorithm, byte[] der) throws CertificateException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(der)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Reads an XML answer into rows (see the class comment); text that is not XML gives none.
     */
    private ArrayList<OutputRow> parse(String answer, ArrayList<String> paths) {
        ArrayList<OutputRow> rows = new ArrayList<OutputRow>();
        XmlReader reader = new XmlReader();
        try {
            reader.setInput(answer);
        } catch (ConnectorException e) {
            return rows;
        }
        for (String path : paths) {
            for (int i = 1; reader.goTo(path + "[" + i + "]"); i++) {
                DatabaseObject row = new DatabaseObject();
                fill(reader, row, path, path + "[" + i + "]");
                rows.add(row);
            }
        }
        DatabaseObject row = new DatabaseObject();
        if (rows.isEmpty() && fill(reader, row, null, null)) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Puts the mapped values, and with allColumns the record's child elements, into the row;
     * true when any was found.
     */
    private boolean fill(XmlReader reader, DatabaseObject row, String recordPath, String at) {
        boolean found = false;
        if (mappings != null) {
            for (Object key : mappings.keySet()) {
                String path = (String) key;
                if (reader.goTo(recordPath != null && path.startsWith(recordPath + "/") ? at + path.substring(recordPath.length()) : path)) {
                    row.putValue((String) mappings.get(key), reader.getValue());
                    found = true;
                }
            }
        }
        if (allColumns && at != null && reader.goTo(at) && reader.countChildren() == 0) {
            row.putValue("_", reader.getValue());
            found = true;
        } else if (allColumns && at != null) {
            flatten(reader, at, "", row);
        }
        return found;
    }

    private void flatten(XmlReader reader, String path, String prefix, DatabaseObject row) {
        reader.goTo(path);
        int count = reader.countChildren();
        for (int i = 1; i <= count; i++) {
            String child = path + "/[" + i + "]";
            reader.goTo(child);
            if (reader.countChildren() > 0) {
                flatten(reader, child, prefix + reader.getName() + "_", row);
            } else {
                row.putValue(prefix + reader.getName(), reader.getValue());
            }
        }
    }

    /**
     * The SOAP fault of an error answer as an exception: its faultcode and faultstring, else the
     * HTTP status and the answer's text.
     */
    ConnectorException fault(String answer) {
        ConnectorException fault = soapFault(answer);
        return fault != null ? fault : new ConnectorException(String.valueOf(statusCode), "HTTP " + statusCode + ": " + answer);
    }

    /**
     * The SOAP fault the answer holds, or null.
     */
    static ConnectorException soapFault(String answer) {
        XmlReader reader = new XmlReader();
        try {
            reader.setInput(answer);
            if (reader.goTo("/Envelope/Body/Fault/faultstring")) {
                String message = reader.getValue();
                reader.goTo("/Envelope/Body/Fault/faultcode");
                return new ConnectorException(reader.getValue(), message);
            }
        } catch (ConnectorException e) {
            // not XML: no fault
        }
        return null;
    }

    /**
     * Appends the exchange to the logfile input's file, with the masked values as **** and the
     * body left out while the hiderequestfromlogfile input is true.
     */
    private void log(String method, String target, String body, String answer) throws ConnectorException {
        String file = input("logfile");
        if (PlatformUtils.isBlank(file)) {
            return;
        }
        StringBuilder text = new StringBuilder(method).append(' ').append(target).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            boolean masked = maskedHeaders.stream().anyMatch(header.getKey()::equalsIgnoreCase);
            text.append(header.getKey()).append(": ").append(masked ? "****" : header.getValue()).append('\n');
        }
        String shown = PlatformUtils.toBoolean(input("hiderequestfromlogfile"), false) ? "(hidden)" : PlatformUtils.valueOrDefault(body, "");
        for (String name : maskedParams) {
            String quoted = java.util.regex.Pattern.quote(name);
            shown = shown.replaceAll("(?i)(<(\\w+:)?" + quoted + ">)[^<]*", "$1****").replaceAll("(?i)(\\b" + quoted + "=)[^&]*", "$1****");
        }
        text.append('\n').append(shown).append("\n\nHTTP ").append(statusCode).append('\n').append(answer).append("\n\n");
        try {
            Files.write(new File(file).toPath(), text.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            throw new ConnectorException("FileException", "Unable to write the log file " + file + ": " + e.getMessage(), e);
        }
    }

    private String input(String name) {
        return options.containsKey(name) ? options.get(name) : inputs instanceof InputRecord ? ((InputRecord) inputs).getValue(name)
                : inputs instanceof OutputRow ? ((OutputRow) inputs).getValue(name) : null;
    }
}
