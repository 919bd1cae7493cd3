package AlmeVio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP client of a list service (the SharePoint web services' layout): a request is a method
 * with parameters, posted to the endpoint with HTTP Basic credentials; the answer is kept as a
 * document that setXPath moves in ("/Envelope/Body/XResponse/XResult/a/[2]/b[1]": a step matches
 * an element by local name, "[n]" is the n-th child element, "name[n]" the n-th child of that
 * name) and the attribute getters read. A file goes up with an HTTP PUT to its remote URL.
 * Properties: URL, User, Password, LocalFile, ViewFields (comma-separated field names).
 */
public class SoapComponent {
    protected static final String LISTS_NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";
    protected boolean constructed;
    protected TextBuffer endpoint = new TextBuffer();
    protected boolean responseOk;
    protected InputStream uploadStream;
    private String user = "";
    private String password = "";
    private String localFile = "";
    private String remoteFile = "";
    private String transferUser = "";
    private String transferPassword = "";
    private int transferMode;
    private String transferType;
    private String[] viewFields = new String[0];
    private String method = "";
    private final StringBuilder params = new StringBuilder();
    private Document response;
    private Element current;

    public SoapComponent(Object owner, Object context) {
        reset();
        constructed = true;
    }

    public void reset() {
        responseOk = false;
        uploadStream = null;
        response = null;
        current = null;
        method = "";
        params.setLength(0);
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String fileName) {
        localFile = fileName;
    }

    public void setInputStream(InputStream stream) throws DecodeException {
        uploadStream = stream;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    protected String getProperty(PropertyRequest request) throws DecodeException {
        String value = request.getValue();
        if (request.is("URL")) {
            if (request.isGet()) return endpoint.get();
            endpoint.set(value);
        } else if (request.is("User")) {
            if (request.isGet()) return user;
            user = value;
        } else if (request.is("Password")) {
            if (request.isGet()) return password;
            password = value;
        } else if (request.is("LocalFile")) {
            if (request.isGet()) return getLocalFile();
            setLocalFile(value);
        } else if (request.is("ViewFields")) {
            if (request.isGet()) return String.join(",", viewFields);
            viewFields = value.length() == 0 ? new String[0] : ByteUtil.split(value, ",", true);
        } else {
            throw new DecodeException(201, "Unknown property: " + request.getName() + ".");
        }
        return "";
    }

    /** Tells the owner how a request goes: 1 sent, 2 answered. */
    public void reportProgress(int code, String message) {
    }

    protected void beginRequest() {
        responseOk = false;
        response = null;
        current = null;
    }

    protected void endRequest() {
        method = "";
        params.setLength(0);
    }

    /**
     * Starts the method's request; root is given the path of the method's result.
     */
    protected void beginMethod(String name, TextBuffer root) {
        method = name;
        params.setLength(0);
        root.set("/Envelope/Body/" + name + "Response/" + name + "Result");
    }

    protected void addParam(String name, String value) {
        params.append('<').append(name).append('>').append(PlatformUtils.escapeXml(value, false, false)).append("</").append(name).append('>');
    }

    protected void addXmlParam(String name, String xml) {
        params.append('<').append(name).append('>').append(xml).append("</").append(name).append('>');
    }

    protected void addBinaryParam(String name, byte[] data, long length) {
        addParam(name, Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, (int) length)));
    }

    protected void post(String url) {
        postRequest(url, true);
    }

    /**
     * Posts the method with its parameters and reads the answer; a SOAP fault or an HTTP error
     * is raised as a DecodeException with the fault's text. readAnswer false skips the answer.
     */
    protected void postRequest(String url, boolean readAnswer) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + method + " xmlns=\"" + LISTS_NAMESPACE + "\">" + params + "</" + method + "></soap:Body></soap:Envelope>";
        try {
            HttpURLConnection http = open(url, "POST", user, password);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("SOAPAction", LISTS_NAMESPACE + method);
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            reportProgress(1, "Request sent: " + method + ".");
            int status = http.getResponseCode();
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            if (readAnswer || status >= 400) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                response = factory.newDocumentBuilder().parse(in);
                current = response.getDocumentElement();
                if (setXPath("/Envelope/Body/Fault/faultstring") || status >= 400) {
                    throw new DecodeException(status, "The service answered a fault: " + (current == null ? "HTTP " + status : xpathText()));
                }
                current = response.getDocumentElement();
            }
            responseOk = true;
            reportProgress(2, "Response received: " + method + ".");
        } catch (DecodeException e) {
            throw e;
        } catch (Exception e) {
            throw new DecodeException(e);
        }
    }

    private static HttpURLConnection open(String url, String verb, String user, String password) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(verb);
        http.setDoOutput(true);
        if (user.length() > 0) {
            http.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return http;
    }

    /**
     * Checks the answer of a batch method: a Result whose ErrorCode is not 0x00000000 is raised.
     */
    protected void checkResponse(String methodName, String unused) {
        String root = "/Envelope/Body/" + methodName + "Response/" + methodName + "Result/Results";
        for (int i = 1; setXPath(root + "/[" + i + "]"); i++) {
            Element result = current;
            if (setXPath(root + "/[" + i + "]/ErrorCode") && !xpathText().equals("0x00000000")) {
                current = result;
                String text = setXPath(root + "/[" + i + "]/ErrorText") ? xpathText() : "";
                throw new DecodeException(904, "The item " + i + " of " + methodName + " failed: " + text);
            }
        }
    }

    /** Moves to the path in the answer; false (and nowhere) when it does not lead to an element. */
    protected boolean setXPath(String path) {
        Element at = response == null ? null : response.getDocumentElement();
        String[] steps = path.split("/");
        for (int s = 1; s < steps.length && at != null; s++) {
            String step = steps[s];
            if (s == 1) {
                at = localName(at).equals(step.substring(step.indexOf(':') + 1)) ? at : null;
                continue;
            }
            if (step.length() == 0) {
                continue;
            }
            int open = step.indexOf('[');
            String name = open < 0 ? step : step.substring(0, open);
            int wanted = open < 0 ? 1 : Integer.parseInt(step.substring(open + 1, step.length() - 1));
            name = name.substring(name.indexOf(':') + 1);
            Element found = null;
            for (Node child = at.getFirstChild(); child != null && found == null; child = child.getNextSibling()) {
                if (child instanceof Element && (name.length() == 0 || localName(child).equals(name)) && --wanted == 0) {
                    found = (Element) child;
                }
            }
            at = found;
        }
        current = at;
        return at != null;
    }

    protected boolean hasXPath(String path) {
        Element at = current;
        boolean found = setXPath(path);
        current = at;
        return found;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    protected int childCount() {
        int count = 0;
        for (Node child = current == null ? null : current.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) count++;
        }
        return count;
    }

    protected String xpathText() {
        return current == null ? "" : current.getTextContent();
    }

    protected String attr(String name) {
        return current == null ? "" : current.getAttribute(name);
    }

    protected int attrCount() {
        return current == null ? 0 : current.getAttributes().getLength();
    }

    protected String attrName(int index) {
        return current.getAttributes().item(index).getNodeName();
    }

    protected String attrValue(int index) {
        return current.getAttributes().item(index).getNodeValue();
    }

    protected String currentXml() {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(current), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new DecodeException(e);
        }
    }

    protected void readStream(InputStream in, ByteSink data) {
        try {
            data.writeBytes(in.readAllBytes());
        } catch (IOException e) {
            throw new DecodeException(305, "An I/O exception has occurred: " + DecodeException.describe(e));
        }
    }

    protected void readFile(String fileName, ByteSink data) {
        try (InputStream in = new FileInputStream(fileName)) {
            readStream(in, data);
        } catch (IOException e) {
            throw new DecodeException(305, "An I/O exception has occurred: " + DecodeException.describe(e));
        }
    }

    /** The ViewFields element of the fields set by the ViewFields property; raw names are not encoded. */
    protected void buildViewFields(TextBuffer out, boolean rawNames) {
        out.set("");
        if (viewFields.length == 0) {
            return;
        }
        out.append("<ViewFields>");
        TextBuffer encoded = new TextBuffer();
        for (String field : viewFields) {
            TextBuffer name = new TextBuffer();
            name.set(field);
            encodeTagName(name, encoded);
            out.append("<FieldRef Name=\"");
            out.appendEscaped(rawNames ? field : encoded.get());
            out.append("\" />");
        }
        out.append("</ViewFields>");
    }

    /** A field name as an XML name: each character a name may not hold as _xHHHH_. */
    protected void encodeTagName(TextBuffer name, TextBuffer encoded) {
        StringBuilder out = new StringBuilder();
        String text = name.get();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = Character.isLetter(c) || c == '_' || i > 0 && (Character.isDigit(c) || c == '.' || c == '-');
            out.append(ok ? String.valueOf(c) : String.format("_x%04x_", (int) c));
        }
        encoded.set(out.toString());
    }

    protected void decodeTagName(TextBuffer name, TextBuffer decoded) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_x([0-9a-fA-F]{4})_").matcher(name.get());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        decoded.set(m.appendTail(out).toString());
    }

    /** Whether an answered field is kept: any with includeUnspecified, else those of ViewFields. */
    protected boolean includeField(String name, boolean includeUnspecified) {
        for (String field : viewFields) {
            if (compareNames(field, name) == 0) return true;
        }
        return includeUnspecified;
    }

    /** Compares field names ignoring case and the "ows_" prefix the service puts on answered ones. */
    protected int compareNames(String first, String second) {
        return first.replaceFirst("^ows_", "").compareToIgnoreCase(second.replaceFirst("^ows_", ""));
    }

    protected int textLength(String text) {
        return text == null ? 0 : text.length();
    }

    protected void prepareTransfer() {
        transferMode = 0;
        transferType = null;
        remoteFile = "";
    }

    /** 1 sends the local file (or the input stream) up. */
    protected void setTransferMode(int mode) {
        transferMode = mode;
    }

    protected void setTransferUser(String user) {
        transferUser = user;
    }

    protected void setTransferPassword(String password) {
        transferPassword = password;
    }

    /** The upload goes as plain bytes. */
    protected void initTransferHeaders() {
        transferType = "application/octet-stream";
    }

    protected void initTransferAuth() {
        if (transferUser.length() == 0) {
            transferUser = user;
            transferPassword = password;
        }
    }

    protected void setRemoteFile(String url) {
        remoteFile = url;
    }

    /**
     * Runs the transfer set up: mode 1 PUTs the file to the remote URL.
     */
    protected void runTransfer(int mode) {
        if (mode != 1 || transferMode != 1) {
            throw new DecodeException(908, "Only uploads are supported.");
        }
        try (InputStream in = uploadStream != null ? uploadStream : new FileInputStream(localFile)) {
            HttpURLConnection http = open(remoteFile, "PUT", transferUser, transferPassword);
            if (transferType != null) {
                http.setRequestProperty("Content-Type", transferType);
            }
            try (OutputStream out = http.getOutputStream()) {
                in.transferTo(out);
            }
            int status = http.getResponseCode();
            if (status >= 300) {
                throw new DecodeException(status, "The upload to " + remoteFile + " failed: HTTP " + status + ".");
            }
            reportProgress(2, "Uploaded " + remoteFile + ".");
        } catch (IOException e) {
            throw new DecodeException(305, "An I/O exception has occurred: " + DecodeException.describe(e));
        }
    }
}
