package AlmeVio;

import java.util.Vector;

/**
 * Builds SOAP 1.1 envelopes (prefix soapenv): a header, then in the Body the method element in its
 * namespace holding the parameters and, inside the wrapper element when one is set, the raw XML
 * and the body. Without a method, the body is the whole content of the Body. buildRequest also
 * publishes the URL and SOAP action as the context's url and soapaction inputs, so an HttpRequest
 * made with the same context posts there; unless in build-only mode it posts the envelope itself
 * (send) and keeps the answer, its status, and the cookies when sessions are enabled. With a
 * response handler and unbuffered, the answer is streamed into the handler when it completes.
 */
public class SoapClient {
    private final InputRecord context;
    private final HttpRequest request;
    private String methodPrefix = "";
    private final StringBuilder namespaces = new StringBuilder();
    private boolean envelope = true;
    private boolean headerEnabled = true;
    private boolean bufferResponse;
    private ErrorHandler responseHandler;
    private int lastStatus;
    private String lastDetail;
    private String url;
    private String method;
    private String methodNamespace;
    private String soapAction = "";
    private String soapHeader = "";
    private String headerNamespace;
    private String soapBody;
    private String wrapperName;
    private String wrapperAttributes;
    private final Vector<String[]> parameters = new Vector<String[]>();
    private final StringBuilder rawXml = new StringBuilder();
    private boolean buildOnly;
    private boolean loginMode;
    private String requestXml = "";
    private String lastRequest = "";
    private String lastResponse = "";

    public SoapClient(InputRecord context) {
        this.context = context;
        request = new HttpRequest(context);
        request.setContentType("text/xml; charset=utf-8");
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEndpoint(String url) {
        setUrl(url);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMethodNamespace(String namespace) {
        methodNamespace = namespace;
    }

    public void setNamespace(String namespace) {
        setMethodNamespace(namespace);
    }

    /**
     * The prefix of the method element in its namespace; empty (the default) makes it the
     * default namespace.
     */
    public void setPrefix(String prefix) {
        methodPrefix = prefix == null ? "" : prefix;
    }

    /**
     * Declares a namespace prefix on the Envelope, for the elements of a body given as text.
     */
    public void addNamespace(String prefix, String namespace) {
        namespaces.append(" xmlns:").append(prefix).append("=\"").append(PlatformUtils.escapeXml(namespace)).append('"');
    }

    public void setSoapAction(String action) {
        soapAction = action == null ? "" : action;
    }

    public void setAction(String action) {
        setSoapAction(action);
    }

    public String getSoapHeader() {
        return soapHeader;
    }

    public String getHeader() {
        return getSoapHeader();
    }

    public void setSoapHeader(String header) {
        soapHeader = header == null ? "" : header;
    }

    public void setHeader(String header) {
        setSoapHeader(header);
    }

    /**
     * false leaves the header out of the envelope.
     */
    public void setUseSoapHeader(boolean use) {
        headerEnabled = use;
    }

    /**
     * false posts the content of the Body alone, without the envelope around it.
     */
    public void setEnvelope(boolean envelope) {
        this.envelope = envelope;
    }

    /**
     * The default namespace of the header's elements.
     */
    public void setHeaderNamespace(String namespace) {
        headerNamespace = namespace;
    }

    /**
     * The whole content of the Body, sent in place of the method element.
     */
    public void setSoapBody(String body) {
        soapBody = body;
    }

    public void setBody(String body) {
        setSoapBody(body);
    }

    /**
     * Adds a parameter element with the value as escaped text; a name may repeat.
     */
    public void addParameter(String name, String value) {
        parameters.add(new String[] {name, value});
    }

    /**
     * Sets a parameter in place of any of that name; null is written as an empty element.
     */
    public void setParameter(String name, Object value) {
        parameters.removeIf(p -> p[0].equals(name));
        addParameter(name, value == null ? null : value.toString());
    }

    public void addRawXml(String xml) {
        rawXml.append(xml);
    }

    public void appendBody(String xml) {
        addRawXml(xml);
    }

    /**
     * An element, with the given attribute text, around the raw XML (the parameters stay outside).
     */
    public void setWrapperElement(String name, String attributes) {
        wrapperName = name;
        wrapperAttributes = attributes;
    }

    public void setBuildOnly(boolean buildOnly) {
        this.buildOnly = buildOnly;
    }

    /**
     * A login carries no SOAP header, and its password is kept as **** in the last request.
     */
    public void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    public void buildRequest() throws ConnectorException {
        StringBuilder xml = new StringBuilder();
        if (envelope) {
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"").append(namespaces).append('>');
            if (!loginMode && headerEnabled && soapHeader.length() > 0) {
                xml.append("<soapenv:Header").append(xmlns(headerNamespace)).append('>').append(soapHeader).append("</soapenv:Header>");
            }
            xml.append("<soapenv:Body>");
        }
        if (method == null) {
            xml.append(PlatformUtils.valueOrDefault(soapBody, ""));
        } else {
            String name = methodPrefix.length() > 0 ? methodPrefix + ":" + method : method;
            xml.append('<').append(name).append(methodNamespace == null ? "" : methodPrefix.length() > 0
                    ? " xmlns:" + methodPrefix + "=\"" + PlatformUtils.escapeXml(methodNamespace) + "\"" : xmlns(methodNamespace)).append('>');
            for (String[] p : parameters) {
                xml.append('<').append(p[0]).append('>').append(PlatformUtils.escapeXml(p[1])).append("</").append(p[0]).append('>');
            }
            if (wrapperName != null) {
                xml.append('<').append(wrapperName).append(' ').append(wrapperAttributes).append('>').append(rawXml).append("</").append(wrapperName).append('>');
            } else {
                xml.append(rawXml);
            }
            xml.append(PlatformUtils.valueOrDefault(soapBody, "")).append("</").append(name).append('>');
        }
        requestXml = envelope ? xml.append("</soapenv:Body></soapenv:Envelope>").toString() : xml.toString();
        lastRequest = loginMode ? requestXml.replaceAll("<password>[^<]*</password>", "<password>****</password>") : requestXml;
        context.setAttribute("url", url);
        context.setAttribute("soapaction", soapAction);
        if (!buildOnly) {
            request.setUrl(url);
            lastResponse = request.send(requestXml);
            lastStatus = request.statusCode;
            lastDetail = request.statusText;
            if (responseHandler != null && !bufferResponse) {
                // an error answer is raised as its fault, as HttpRequest.sendAndParse does
                if (lastStatus >= 300) {
                    throw request.fault(lastResponse);
                }
                responseHandler.skip(lastResponse);
            }
        }
    }

    /**
     * Posts the envelope and keeps the answer whatever its status (getLastStatus tells it).
     */
    public void send() throws ConnectorException {
        setBuildOnly(false);
        buildRequest();
    }

    /**
     * Builds the envelope without sending it; getEnvelope gives it.
     */
    public void buildEnvelope() throws ConnectorException {
        setBuildOnly(true);
        buildRequest();
        setBuildOnly(false);
    }

    public String getEnvelope() {
        return getRequestXml();
    }

    /**
     * With true the answer is kept for getResponse only, not streamed into the response handler.
     */
    public void setBufferResponse(boolean buffer) {
        bufferResponse = buffer;
    }

    /**
     * The handler that reads the answer as it is streamed in; its complete() sends the call.
     */
    public void setResponseHandler(ErrorHandler handler) {
        responseHandler = handler;
        handler.setSource(this);
    }

    /**
     * false closes the connection after each answer (one request per connection).
     */
    public void setKeepAlive(boolean keepAlive) {
        request.setHttpVersion(keepAlive ? "1.1" : "1.0");
    }

    /**
     * Keeps the cookies the service sets and sends them back with the next calls of this client.
     */
    public void setSessionEnabled(boolean enabled) {
        request.setCookieEnabled(enabled);
    }

    /**
     * The HTTP status of the last answer, and its reason phrase.
     */
    public int getLastStatus() {
        return lastStatus;
    }

    public String getLastDetail() {
        return lastDetail;
    }

    public void close() {
        request.disconnect();
    }

    public String getRequestXml() {
        return requestXml;
    }

    public String getLastRequest() {
        return lastRequest;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public String getResponse() {
        return getLastResponse();
    }

    /**
     * Clears what one call built (method, parameters, raw XML, headers, body, wrapper, modes);
     * the URL, the method namespace and the last exchange stay.
     */
    public void reset() {
        method = null;
        soapAction = "";
        soapHeader = "";
        headerNamespace = null;
        soapBody = null;
        wrapperName = null;
        wrapperAttributes = null;
        parameters.clear();
        rawXml.setLength(0);
        buildOnly = false;
        loginMode = false;
        methodPrefix = "";
        namespaces.setLength(0);
        envelope = true;
        headerEnabled = true;
        bufferResponse = false;
        responseHandler = null;
    }

    private static String xmlns(String namespace) {
        return namespace == null ? "" : " xmlns=\"" + PlatformUtils.escapeXml(namespace) + "\"";
    }
}
