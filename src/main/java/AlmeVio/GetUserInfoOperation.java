package AlmeVio;

/**
 * The op salesforceGetUserInfo: the SOAP getUserInfo call for the session's user. It commits one
 * row holding every field of the answer (UserId, UserName, OrganizationId, ...) and the session's
 * ServerURL and SessionID.
 */
public class GetUserInfoOperation extends SalesforceConnector implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        ensureSession(context);
        soapConnection.setMethod("getUserInfo");
        soapConnection.setMethodNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setSoapAction("");
        soapConnection.setUrl(serverUrl);
        soapConnection.setHeaderNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setSoapHeader("<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + sessionId + "</sessionId></SessionHeader>");
        soapConnection.setBuildOnly(true);
        soapConnection.buildRequest();
        HttpRequest request = new HttpRequest(context);
        request.setUrl(serverUrl);
        request.setContentType("text/xml; charset=utf-8");
        request.setHandler(this);
        request.sendAndParse(soapConnection.getRequestXml(), null, "/soapenv:Envelope/soapenv:Body/getUserInfoResponse/result", true);
        this.lastRequest = soapConnection.getLastRequest();
        soapConnection.reset();
    }

    @Override
    public void collectRowErrors(RequestContext context) throws ConnectorException {
        DatabaseObject row = context.getCurrentRow();
        row.putValue("ServerURL", serverUrl);
        row.putValue("SessionID", sessionId);
        context.acceptRow();
    }
}
