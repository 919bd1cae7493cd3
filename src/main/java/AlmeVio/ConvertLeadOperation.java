/*
 * Converts leads through a SOAP convertLead call and turns each returned result into an output
 * row. execute checks the first lead's required inputs, reuses a supplied session id and server
 * URL or logs in, then builds one XML-escaped leadConverts element per numbered input set. The
 * response goes to an HttpRequest parser with this object as handler. collectRowErrors appends a
 * ConvertResult to the shared results vector, and execute writes one output row per entry in that
 * vector after parsing.
 */
package AlmeVio;

import java.util.Vector;

public class ConvertLeadOperation extends SalesforceConnector implements ConnectorContract, SchemaCreator2 {
  /**
   * Filled by collectRowErrors and read by execute after parsing; inside execute a local String of
   * the same name shadows it, so it is reached there as this.results.
   */
  private Vector<ConvertResult> results;

  public ConvertLeadOperation() {
    results = new Vector<ConvertResult>();
  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public void execute(RequestContext request) throws ApiException {
    // Both required values are checked only for index 1, before any connection is made, so a
    // missing value fails fast with a QueryException.
    if (PlatformUtils.isNullOrEmpty(request.getValue("convertedstatus#1"))) {
      throw Messages.createException("QueryException", "The 'convertedstatus' input attribute must be specified.");
    }
    if (PlatformUtils.isNullOrEmpty(request.getValue("leadid#1"))) {
      throw Messages.createException("QueryException", "The 'leadid' input attribute must be specified.");
    }

    // set class level variables
    input = request;
    soapConnection = new SoapConnection(request);
    // login
    if (
      !PlatformUtils.isNullOrEmpty(request.getValue("sessionid")) &&
      !PlatformUtils.isNullOrEmpty(request.getValue("serverurl"))) {
      // The caller's session is reused only when both sessionid and serverurl are non-empty;
      // otherwise login(request) runs. The endpoint and session header below read serverUrl and
      // sessionId afterwards.
      serverUrl = request.getValue("serverurl");
      sessionId = request.getValue("sessionid");
    } else login(request);
    soapConnection.setSessionEnabled(true);
    soapConnection.setNamespace("urn:enterprise.soap.sforce.com");
    soapConnection.setEndpoint(serverUrl);
    soapConnection.setMethod("convertLead");

    // session header
    soapConnection.setHeader("<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + escapeXml(sessionId) + "</sessionId></SessionHeader>");

    // build input body
    StringBuilder body = new StringBuilder();
    // Builds one leadConverts element for each index i from 1 to the count reported for LeadId;
    // values are read with keys such as leadid#2 for the second lead.
    for (int i = 1; i <= request.getCount("LeadId"); i++) {
      body.append("<leadConverts>");
      body.append("<convertedStatus>");
      body.append(escapeXml(request.getValue("convertedstatus#" + i)));
      body.append("</convertedStatus>");
      body.append("<doNotCreateOpportunity>");
      // doNotCreateOpportunity, overwriteLeadSource and sendNotificationEmail are sent as FALSE
      // when empty, while opportunityName, ownerId, accountId and contactId are left out entirely
      // when empty.
      if (PlatformUtils.isNullOrEmpty(request.getValue("donotcreateopportunity#" + i))) body.append("FALSE");
      else body.append(escapeXml(request.getValue("donotcreateopportunity#" + i)));
      body.append("</doNotCreateOpportunity>");
      body.append("<overwriteLeadSource>");
      if (PlatformUtils.isNullOrEmpty(request.getValue("overwriteLeadSource#" + i))) body.append("FALSE");
      else body.append(escapeXml(request.getValue("overwriteLeadSource#" + i)));
      body.append("</overwriteLeadSource>");
      if (!PlatformUtils.isNullOrEmpty(request.getValue("opportunityName#" + i))) {
        body.append("<opportunityName>");
        body.append(escapeXml(request.getValue("opportunityName#" + i)));
        body.append("</opportunityName>");
      }
      body.append("<leadId>");
      body.append(escapeXml(request.getValue("leadid#" + i)));
      body.append("</leadId>");
      if (!PlatformUtils.isNullOrEmpty(request.getValue("ownerid#" + i))) {
        body.append("<ownerId>");
        body.append(escapeXml(request.getValue("ownerid#" + i)));
        body.append("</ownerId>");
      }
      if (!PlatformUtils.isNullOrEmpty(request.getValue("accountid#" + i))) {
        body.append("<accountId>");
        body.append(escapeXml(request.getValue("accountid#" + i)));
        body.append("</accountId>");
      }
      if (!PlatformUtils.isNullOrEmpty(request.getValue("contactid#" + i))) {
        body.append("<contactId>");
        body.append(escapeXml(request.getValue("contactid#" + i)));
        body.append("</contactId>");
      }
      body.append("<sendNotificationEmail>");
      // Unlike the other flags, a supplied sendNotificationEmail value is lowercased before
      // escaping, so TRUE is sent as true.
      if (PlatformUtils.isNullOrEmpty(request.getValue("sendNotificationEmail#" + i))) body.append("FALSE");
      else body.append(escapeXml(request.getValue("sendNotificationEmail#" + i).toLowerCase()));
      body.append("</sendNotificationEmail>");
      body.append("</leadConverts>");
    }
    soapConnection.setBody(body.toString());

    // send request
    soapConnection.send();

    // parse results
    String results = soapConnection.getResponse();
    // The raw XML response is parsed with this object as handler, extracting the elements found at
    // the convertLeadResponse result path.
    HttpRequest parser = new HttpRequest(request);
    parser.setContentType("text/xml; charset=utf-8");
    parser.setHandler(this);
    parser.extractResult(results, "/soapenv:Envelope/soapenv:Body/convertLeadResponse/result");
    request.getInputRow().setFields("*");

    // write one output row per result
    for (ConvertResult result : this.results) {
      request.setOutputValue("AccountId", result.getAccountId());
      request.setOutputValue("ContactId", result.getContactId());
      request.setOutputValue("LeadId", result.getLeadId());
      request.setOutputValue("OpportunityId", result.getOpportunityId());
      request.setOutputValue("Success", result.getSuccess());
      request.setOutputValue("Errors", result.getErrors());
      request.nextRow();
    }
  }

  @Override
  public void collectRowErrors(RequestContext context) throws ApiException {
    // Builds a ConvertResult from the current input row's fields. success goes through
    // PlatformUtils.toBoolean with false as the fallback argument, and the error text comes from
    // the errors_message field.
    results.add(new ConvertResult(
      context.getInputRow().getString("accountId"),
      context.getInputRow().getString("contactId"),
      context.getInputRow().getString("leadId"),
      context.getInputRow().getString("opportunityId"),
      Boolean.valueOf(PlatformUtils.toBoolean(context.getInputRow().getString("success"), false)),
      context.getInputRow().getString("errors_message")));
  }

  public void finish() throws ApiException {
  }

  /**
   * Replaces the five XML special characters with entity references so values stay text inside the
   * body; for example A<B&C becomes A&lt;B&amp;C. Null input returns null.
   */
  private static String escapeXml(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Holds one converted lead's ids, success flag and error text; as a non-static inner class, each
   * instance belongs to an enclosing ConvertLeadOperation.
   */
  public class ConvertResult {
    String accountId;
    String contactId;
    String leadId;
    String opportunityId;
    Boolean success;
    String errors;

    public String getAccountId() {
      return this.accountId;
    }

    public String getContactId() {
      return this.contactId;
    }

    public String getLeadId() {
      return this.leadId;
    }

    public String getOpportunityId() {
      return this.opportunityId;
    }

    /**
     * Returns the flag as text via PlatformUtils.booleanToString rather than as a Boolean,
     * matching the string output values set in execute.
     */
    public String getSuccess() {
      return PlatformUtils.booleanToString(this.success);
    }

    public String getErrors() {
      return this.errors;
    }

    public ConvertResult(String accountId, String contactId, String leadId,
                         String opportunityId, Boolean success, String errors) {
      this.accountId = accountId;
      this.contactId = contactId;
      this.leadId = leadId;
      this.opportunityId = opportunityId;
      this.success = success;
      this.errors = errors;
    }
  }
}
