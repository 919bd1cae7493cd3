package AlmeVio;

import java.util.Vector;

/**
 * Read updated ids from Salesforce via SOAP.
 */
public class UpdatedIdsQuery extends SalesforceConnector implements ActionHandler, SchemaCreator2 {
    /**
     * Collected ids.
     */
    private Vector<String> ids;
    
    /**
     * Create updated ids query.
     */
    public UpdatedIdsQuery() {
        ids = new Vector<String>();
    }
    
    /**
     * Get updated ids query name.
     * @return name of query.
     */
    @Override
    public String getName() {
        return null;
    }
    
    /**
     * Prepare and execute update ids query.
     * @param record input reocrd.
     * @throws ApiException if execute error.
     */
    @Override
    public void execute(RequestContext record) throws ApiException {
        // The object type, start date and end date must all be present before any connection is
        // made.
        if (PlatformUtils.isEmpty(record.getAttribute("objecttype"))) {
            throw ErrorFactory.createException("QueryException", "The 'objecttype' input attribute must be specified.", new Object[0]);
        }
        if (PlatformUtils.isEmpty(record.getAttribute("startdate"))) {
            throw ErrorFactory.createException("QueryException", "The 'startdate' input attribute must be specified.", new Object[0]);
        }
        if (PlatformUtils.isEmpty(record.getAttribute("enddate"))) {
            throw ErrorFactory.createException("QueryException", "The 'enddate' input attribute must be specified.", new Object[0]);
        }
        this.input = record;
        soapConnection = new SoapConnection(record);
        // A login happens unless both the session id and the server URL are supplied; when both
        // are given they are reused as they are.
        if (PlatformUtils.isEmpty(record.getAttribute("sessionid")) || PlatformUtils.isEmpty(record.getAttribute("serverurl"))) {
            login(record);
        }
        else {
            serverUrl = record.getAttribute("serverurl");
            sessionId = record.getAttribute("sessionid");
        }
        soapConnection.setUseSoapHeader(true);
        soapConnection.setNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setEndpoint(serverUrl);
        soapConnection.setMethod("getUpdated");
        // The session id is XML-escaped because it is placed directly inside the SOAP header text.
        soapConnection.setHeader("<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + escapeXml(sessionId) + "</sessionId></SessionHeader>");
        StringBuilder builder = new StringBuilder();
        builder.append("<sObjectType>");
        builder.append(escapeXml(record.getAttribute("objecttype")));
        builder.append("</sObjectType>");
        builder.append("<startDate>");
        // The dates are read from "startDate" and "endDate", while the earlier checks use the
        // lowercase names "startdate" and "enddate".
        builder.append(DateValue2.of(record.getAttribute("startDate")).getDate().format("yyyy-MM-dd'T'HH:mm:ssZ"));
        builder.append("</startDate>");
        builder.append("<endDate>");
        builder.append(DateValue2.of(record.getAttribute("endDate")).getDate().format("yyyy-MM-dd'T'HH:mm:ssZ"));
        builder.append("</endDate>");
        soapConnection.appendBody(builder.toString());
        soapConnection.buildEnvelope();
        HttpRequest httpRequest = new HttpRequest(record);
        httpRequest.setContentType("text/xml; charset=utf-8");
        // set callback and execute query
        httpRequest.setHandler(this);
        // The response ids are read from this XPath, and each matching node is passed to
        // collectRow.
        httpRequest.setBody(soapConnection.getEnvelope(), "/soapenv:Envelope/soapenv:Body/getUpdatedResponse/result/ids");
        // return rows
        record.getInputRow().setColumns("*");
        // fill ids.
        for (String id : ids) {
            record.addField("Id", id);
            record.nextRow();
        }
    }
    
    /**
     * Collect row value into collection.
     * @param record input record.
     * @throws ApiException if collect error.
     */
    @Override
    public void collectRowErrors(RequestContext record) throws ApiException {
        // The id value is read from the row column named "_".
        String id = record.getInputRow().getValue("_");
        ids.add(id);
    }
    
    /**
     * Finish after collected all rows.
     * @throws ApiException if finish error.
     */
    public void finish() throws ApiException {
    }

    /**
     * Escape text for use as XML element content.
     * @param value text value.
     * @return escaped text.
     */
    private static String escapeXml(String value) {
        // Null passes through as null; all five XML special characters are replaced with entities.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c); break;
            }
        }
        return escaped.toString();
    }
}
