package AlmeVio;

/**
 * The merge call (salesforceMerge, the Merge procedure): merges the records "recordtomergeids"
 * (one or two ids, several values or a comma list) into "masterrecordid", of the object
 * "objecttype". Commits one row: id, success, errors_statuscode, errors_message, mergedRecordIds,
 * updatedRelatedIds.
 */
public class MergeOperation extends SalesforceConnector implements SchemaCreator2 {

    public void execute(RequestContext context) throws ApiException {
        String[] required = {"objecttype", "masterrecordid", "recordtomergeids"};
        for (String name : required) {
            if (PlatformUtils.isBlank(context.getValue(name))) {
                throw Messages.createException("QueryException", "The '" + name + "' input attribute must be specified.", new Object[0]);
            }
        }
        requestContext = context;
        StringBuilder body = new StringBuilder("<merge xmlns=\"urn:enterprise.soap.sforce.com\"><request><masterRecord xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:")
                .append(PlatformUtils.escapeXml(context.getValue("objecttype"))).append("' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'><ns:Id>")
                .append(PlatformUtils.escapeXml(context.getValue("masterrecordid").trim())).append("</ns:Id></masterRecord>");
        for (int i = 0; i < context.getCount("recordtomergeids"); i++) {
            for (String id : context.getValue("recordtomergeids", i).split(",")) {
                if (id.trim().length() > 0) {
                    body.append("<recordToMergeIds>").append(PlatformUtils.escapeXml(id.trim())).append("</recordToMergeIds>");
                }
            }
        }
        body.append("</request></merge>");
        // executeAction knows no merge, so the call is sent here the same way.
        ensureSession(context);
        soapConnection.setMethodNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setSoapAction("");
        soapConnection.setUrl(serverUrl);
        soapConnection.setSoapBody(body.toString());
        soapConnection.setHeaderNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setSoapHeader(soapConnection.getSoapHeader() + "<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + sessionId + "</sessionId></SessionHeader>");
        soapConnection.setBuildOnly(true);
        soapConnection.buildRequest();
        String request = soapConnection.getRequestXml();
        soapConnection.setBuildOnly(false);
        // A failed merge is a row with its errors, as the procedure reports it.
        throwSoapErrors = false;
        HttpRequest http = new HttpRequest(context);
        http.setContentType("text/xml; charset=utf-8");
        http.setHandler(this);
        http.sendAndParse(request, null, "/soapenv:Envelope/soapenv:Body/mergeResponse/result", true);
        lastRequest = soapConnection.getLastRequest();
        lastResponse = soapConnection.getLastResponse();
        soapConnection.reset();
    }
}
