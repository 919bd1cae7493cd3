/*
 * Connects to a SOAP record service and runs record actions on it. ensureSession sets up a fresh
 * SoapClient and a session, taken from the caller's serverurl and sessionid or obtained through
 * login. executeAction then builds a create, update, upsert, delete/undelete, query or getDeleted
 * envelope from the current row and sends it with HttpRequest. HttpRequest calls back into
 * collectRowErrors for each result row, and row errors gathered in faultMessages are raised
 * together after the send. The session id, server URL and SoapClient are instance state shared by
 * these calls, so each entry point runs ensureSession first. Other helpers close async jobs,
 * flatten XML into rows and decide whether a row is archived.
 */
package AlmeVio;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements ActionHandler so executeAction can register the instance with HttpRequest.setHandler
 * and receive handleRecords and collectRowErrors calls while the response is parsed.
 */
public class SalesforceConnector extends BaseConnector implements ActionHandler {
    /**
     * The context of the running operation, for the ops that read and commit rows through a field
     * (JobRecordResultsV2Operation sets it when it starts).
     */
    protected RequestContext context;

    /**
     * Waits by pumping events for the given time with no owner object. Unlike waitMillis, it does
     * not loop in 50 ms slices against a deadline.
     */
    protected static void sleepMillis(int millis) throws ConnectorException {
        PlatformUtils.pumpEvents(null, millis, true);
    }

    /**
     * isArchived for a parsed statement: its WHERE is the condition tree looked in.
     */
    protected boolean isArchived(OutputRow row, final SelectStatement query) throws ConnectorException {
        // A null statement gives a null condition, so the two-argument isArchived skips the
        // describe lookup and only the row's ArchiveMode column decides.
        final Object where = query == null ? null : query.getCriteria();
        return isArchived(row, new ResultContext() {
            public boolean isQueryMode() {
                // Evaluated each time it is called, so it reads the statement's type at that
                // moment rather than when this wrapper is built.
                return query.getStatementType() == StatementType.SELECT;
            }

            public Source getSource() {
                // The lambda returns the WHERE condition captured once above, so later changes to
                // the statement's criteria are not seen.
                return () -> where;
            }
        });
    }

    /**
     * Static and public, so one value is shared by every instance, and the constructor overwrites
     * it each time an instance is built.
     */
    public static String sslOutputs = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' /><output name=ssl:subject         desc='The subject of the SSL certificate.' /><output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/><output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/><output name=ssl:issuer           desc='The issuer of the SSL certificate.' /><output name=ssl:publickey        desc='The public key of the certificate.'/><output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/><output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/><output name=ssl:subject          desc='The subject of the SSL certificate.' />";
    static final String SERVICE_NAME = "salesforce";
    /**
     * executeAction matches its action argument against these with equals, so matching is
     * case-sensitive. ACTION_SELECT, ACTION_QUERY_ALL and ACTION_QUERY_MORE have no branch there
     * and end in the "Invalid action type." exception.
     */
    static final String ACTION_ADD = "add";
    static final String ACTION_DELETE = "delete";
    static final String ACTION_SELECT = "select";
    static final String ACTION_UPDATE = "update";
    static final String ACTION_UPSERT = "upsert";
    static final String ACTION_QUERY = "query";
    static final String ACTION_QUERY_ALL = "queryAll";
    static final String ACTION_QUERY_MORE = "querymore";
    static final String ACTION_GET_DELETED = "getDeleted";
    static final String NAMESPACE_XML = "<ns prefix='sf' name='http://www.connector.example/ns?SfOps/v1/'/>";
    /**
     * Input definitions for the connection. Among the names defined here, login reads user,
     * password, accesstoken and loginurl, and ensureSession reads serverurl and sessionid.
     */
    static final String LOGIN_INPUTS = "<input name='serverurl' desc='Server URL from the login response. Needed if providing sessionid, otherwise provide loginurl, user and password.' /><input name='loginurl'  desc='URL to the Salesforce server used for logging in. Needed if providing user and password to this call.' default='https://www.salesforce.com/services/Soap/c/21.0' source='sf_loginurl' /><input name='sessionid' desc='Session ID from the login response. If this is unknown, enter your user and password in the respective fields to login.' /><input name='user'      desc='Your Salesforce user name. This is required if no serverurl and sessionid have been provided.' source='sf_user' /><input name='password'  desc='Your Salesforce password. This is required if no serverurl and sessionid have been provided.' source='sf_password' /><input name='accesstoken'  desc='Your Salesforce access token. This can optionally be appended to your password instead of being input separately. It can be obtained via your personal information on salesforce.com.' source='sf_accesstoken'/><input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/><input name=showsslstatus       desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/><input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' /><input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/><input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/><input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/><input name='logfile'           desc='The file where exchanged/transferred data is logged.'/><input name=internalconfig#     desc='Sets an internal configuration setting.'/>";
    static final String CALLBACK_INPUTS = "<input name='callbackurl' desc='The callback url of the salesforce app, this must match the value in the Callback URL field in the remote access application definition exactly.'/>";
    static final String EMAIL_INPUTS = "<input name='bccSender' desc='Indicates whether the email sender receives a copy of the email that is sent. For a mass mail, the sender is only copied on the first email sent.'  values='TRUE, FALSE' default='TRUE' /><input name='saveAsActivity'    desc='This argument only applies if the recipient list is based on targetObjectId or targetObjectIds.' values='TRUE, FALSE' default='TRUE' /><input name='useSignature'      desc='Indicates whether the email includes an email signature if the user has one configured.' values='TRUE, FALSE' default='TRUE' /><input name='emailPriority'     desc='The priority of the email.' values='HIGHEST, HIGH, NORMAL, LOW, LOWEST' def='NORMAL' /><input name='replyTo'           desc='The email address that receives the message when a recipient replies.' /><input name='subject'           desc='The email subject line. If you are using an email template and attempt to override the subject line, an error message is returned.' /><input name='templateId'        desc='The ID of the template to be merged to create this email.' /><input name='senderDisplayName' desc='The name that appears on the From line of the email.' />";
    static final String EMAIL_RECIPIENT_INPUTS = "<input name='bccAddresses' desc='An array of blind carbon copy (BCC) addresses. The maximum allowed is 25. This argument is allowed only when a template is not used (please separate addresses by using semicolons).' /><input name='ccAddresses'         desc='An array of carbon copy (CC) addresses. The maximum allowed is 25. This argument is allowed only when a template is not used (please separate addresses by using semicolons).' /><input name='charset'             desc='The character set for the email. If this value is null, the user's default value is used. Unavailable if specifying templateId because the template specifies the character set.' /><input name='documentAttachments' desc='An array listing the ID of each Document you want to attach to the email. You can attach multiple documents as long as the total size of all attachments does not exceed 10 MB.' /><input name='fileAttachments'     desc='An array listing the file names of the binary and text files you want to attach to the email. You can attach multiple files as long as the total size of all attachments does not exceed 10 MB.' /><input name='fileData#'           desc='The data string which is base64 encoded with the attachment file. You can attach multiple files as long as the total size of all attachments does not exceed 10 MB.' /><input name='htmlBody'            desc='The HTML version of the email, specified by the sender. The value is encoded according to the specification associated with the organization.' /><input name='inReplyTo'           desc='The In-Reply-To field of the outgoing email. Identifies the emails to which this one is a reply (parent emails).' /><input name='orgWideEmailAddressId'   desc='The object ID of the OrgWideEmailAddress associated with the outgoing email. OrgWideEmailAddress.DisplayName cannot be set if the senderDisplayName field is already set.' /><input name='plainTextBody'       desc='The text version of the email, specified by the sender.' /><input name='references'          desc='The References field of the outgoing email. Identifies an email thread. Contains the parent emails' Message-ID and References fields and possibly In-Reply-To fields.' /><input name='targetObjectId'      desc='The object ID of the contact, lead, or user the email will be sent to.' /><input name='toAddresses'         desc='An array of email address you are sending the email to. The maximum allowed is 100. This argument is allowed only when a template is not used (please separate addresses by using semicolons).' /><input name='whatId'              desc='If you specify a contact for the targetObjectId field, you can specify a whatId as well. This helps to further ensure that merge fields in the template contain the correct data.'/>";
    /**
     * Created by ensureSession for each call (lazily by login) and reset after every request, so
     * only the connection settings survive between calls.
     */
    SoapClient soapConnection = null;
    /**
     * Not assigned anywhere in the code shown; login takes its URL from the context's loginurl
     * value instead.
     */
    String loginUrl = "";
    /**
     * Sent in the SessionHeader of every executeAction call and as the X-SFDC-Session header by
     * closeJob. A non-blank value here lets ensureSession skip login.
     */
    String sessionId = "";
    /**
     * SOAP endpoint that executeAction posts to, and the base that buildAsyncJobUrl derives the
     * async job URL from.
     */
    String serverUrl = "";
    /**
     * Filled only by a user/password login; OAuth sign-in and caller-supplied sessions leave it
     * unchanged.
     */
    String metadataServerUrl = "";
    /**
     * Replaced with an empty builder at the start of each executeAction, then appended to by
     * collectRowErrors for each failed result row.
     */
    StringBuilder faultMessages = new StringBuilder();
    /**
     * Read from throwsoaperrors (default true) on each executeAction call. When false,
     * collectRowErrors records nothing and every row is advanced.
     */
    boolean throwSoapErrors = false;
    boolean soapErrorFound = false;
    /**
     * While true, the add action ignores XMLBatchContent and writes a single sObject from the row
     * instead.
     */
    private boolean batchMode = false;
/**
 * Default constructor for this connector.
 */
    public SalesforceConnector() {
        // The base constructor runs first, so the static sslOutputs reset and initialize(false)
        // apply to an already-built base.
        super();
        sslOutputs = "";
        initialize(false);
    }
/**
 * Method used to login using the SOAP connection
 * @param conContext The connection context
 * @throws ConnectorException Thrown upon invalid login
 */
    void login(RequestContext conContext)
            throws ConnectorException {
        // Stays null on success. Any branch that fails sets it, and one LoginException is thrown
        // at the end, so a failed login leaves sessionId and serverUrl unchanged.
        String exceptionMessage = null;
        // Reuses an existing client. ensureSession has normally just created one for this context.
        if (soapConnection == null) {
            soapConnection = new SoapClient(conContext);
        }
        String user = conContext.getValue("user");
        String password = conContext.getValue("password");
        // The access token is appended directly to the password, so the login request carries the
        // concatenation, for example "secret" plus "TOKEN" gives "secretTOKEN".
        if(!PlatformUtils.isBlank(conContext.getValue("accesstoken"))){
            password = password + conContext.getValue("accesstoken");
        }
        String authScheme = conContext.getValue("authscheme");
        // A blank scheme, "auto" or "basic" logs in with the user and password; OAuth (with
        // InitiateOAuth), OAuthJWT and the identity providers' schemes sign in at the token
        // endpoint. Any other scheme fails before a request is made.
        if (!PlatformUtils.isBlank(authScheme) && !PlatformUtils.isEqual("auto", authScheme) && !PlatformUtils.isEqual("basic", authScheme)){
            // signIn returns the session id at index 0 and the server URL at index 1, or null when
            // sign-in fails. This path needs no user or password.
            String[] session = new OAuthHelper().signIn(conContext);
            if (session == null) {
                exceptionMessage = PlatformUtils.formatMessage("Login failed: {0} authentication is failed.", authScheme);
            } else {
                sessionId = session[0];
                serverUrl = session[1];
            }
        }else{
            // Checked after the access token is appended, so a blank password with a token still
            // counts as present.
            if (PlatformUtils.isBlank(user) || PlatformUtils.isBlank(password)) {
                exceptionMessage = "Login failed: You must provide a user and password to login.";
            }
            else{
                final String finalPassword = password;
                soapConnection.addParameter("username", user);
                soapConnection.addParameter("password", finalPassword);
                // Build-only mode makes buildRequest produce the envelope text without sending it.
                // The text is then posted by a separate HttpRequest, and build-only is turned off
                // again so later calls send normally.
                soapConnection.setLoginMode(true);
                soapConnection.setMethod("login");
                soapConnection.setMethodNamespace("urn:enterprise.soap.sforce.com");
                soapConnection.setUrl(conContext.getValue("loginurl"));
                soapConnection.setBuildOnly(true);
                soapConnection.buildRequest();
                String loginBody = soapConnection.getRequestXml();
                soapConnection.setBuildOnly(false);
                HttpRequest httpLogin = new HttpRequest(conContext);
                httpLogin.setContentType("text/xml; charset=utf-8");
                // Maps response XPaths to output column names. A fault response fills errorcode
                // and exceptionMessage instead of the session fields, which is how the branch
                // below tells success from failure.
                Hashtable outputs = new Hashtable();
                outputs.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/sessionId", "sessionid");
                outputs.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/serverUrl", "serverUrl");
                outputs.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/metadataServerUrl", "metadataServerUrl");
                outputs.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultcode", "errorcode");
                outputs.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring", "exceptionMessage");
                httpLogin.setOutputMappings(outputs, new ArrayList<String>(), false);
                httpLogin.sendRequest(loginBody);
                ArrayList lOutput = httpLogin.getOutputRows();
                String errorCode;
                // No output row means none of the mapped paths matched, for example when the login
                // URL answered with something other than a login envelope.
                if (lOutput.size() > 0) {
                    OutputRow loginRow = (OutputRow) lOutput.get(0);
                    errorCode = loginRow.getValue("errorcode");
                    if (errorCode != null) {
                        exceptionMessage = loginRow.getValue("exceptionMessage");
                    } else {
                        serverUrl = loginRow.getValue("serverurl");
                        sessionId = loginRow.getValue("sessionid");
                        metadataServerUrl = loginRow.getValue("metadataServerUrl");
                    }
                } else {
                    exceptionMessage = "Unable to login. Please check the Login Url.";
                }
                // Copied before reset so the base class keeps this exchange's request and response
                // text. reset then clears the login parameters so they do not leak into the next
                // call.
                this.lastRequest = soapConnection.getLastRequest();
                this.lastResponse = soapConnection.getLastResponse();
                soapConnection.reset();
            }
        }
        if (exceptionMessage != null) {
            throw Messages.createException("LoginException", exceptionMessage, new Object[0]);

        }
    }
/**
 * Builds and sends the SOAP call for the given action on a table.
 */
    public void executeAction(RequestContext context, String action, String sTable)
            throws ConnectorException {
        String endpointTag;
        // Replaces soapConnection with a new client for this context and logs in only when no
        // session is stored, so everything below runs on a fresh client with a usable session.
        ensureSession(context);
        soapConnection.setMethodNamespace("urn:enterprise.soap.sforce.com");
        soapConnection.setSoapAction("");
        soapConnection.setUrl(serverUrl);
        boolean first_rows = false;
        boolean makeCall =  false;
        // A caller-supplied soapbody is sent as-is. Every branch below then only picks the method
        // result path and skips building parameters from the row.
        if (!PlatformUtils.isBlank(context.getValue("soapbody"))) {
            makeCall = true;
            soapConnection.setSoapBody(context.getValue("soapbody"));
        }
        if (action.equals(ACTION_ADD)) {
            if(!makeCall){
                // Looks for any new:* column that holds at least one value in the context. One is
                // enough to switch to the multi-object writer.
                String[] names = context.getCurrentRow().getNames("new:*");
                for(int i = 0; i < names.length; i++) {
                    if(context.getCount(names[i]) > 0) {
                        first_rows = true;
                        break;
                    }
                }
                soapConnection.setMethod("create");
                if(first_rows) {
                    writeSObjects(context, sTable);
                }else if(!PlatformUtils.isBlank(context.getValue("XMLBatchContent"))
                        && !batchMode) {
                    // Raw batch XML is used only when no new:* column has values and batchMode is
                    // off. Otherwise a single sObject is written from the current row.
                    soapConnection.addRawXml(context.getValue("XMLBatchContent"));
                } else {
                    writeSObject(context, sTable);
                }
            }
            endpointTag = "/soapenv:Envelope/soapenv:Body/createResponse/result";
        } else if (action.equals(ACTION_UPDATE)) {
            if(!makeCall){
                soapConnection.setMethod("update");
                // Exactly one id gives a single update with its Id element. Any other count,
                // including zero, goes to writeSObjects, which requires the id count to equal the
                // row count whenever there is more than one id.
                if(context.getCount("id") == 1) {
                    soapConnection.addRawXml("<ns:Id>" + PlatformUtils.escapeValue(context.getValue("id"))+ "</ns:Id>");
                    writeSObject(context, sTable);
                } else {
                    first_rows = true;
                    writeSObjects(context, sTable);
                }
            }
            endpointTag = "/soapenv:Envelope/soapenv:Body/updateResponse/result";
        }
        else if (action.equals(ACTION_UPSERT)) {
            if(!makeCall){
                String[] names = context.getCurrentRow().getNames("new:*");
                for(int n = 0; n < names.length; n++) {
                    if(context.getCount(names[n]) > 0) {
                        first_rows = true;
                        break;
                    }
                }
                soapConnection.setMethod("upsert");
                // Names the field the service matches records on, to decide between insert and
                // update. An unset externalidcolumn is passed through as whatever the context
                // returns.
                soapConnection.setParameter("externalIDFieldName", context.getValue("externalidcolumn"));
                if(first_rows) {
                    writeSObjects(context, sTable);
                } else {
                    writeSObject(context, sTable);
                }
            }
            endpointTag = "/soapenv:Envelope/soapenv:Body/upsertResponse/result";
        }
        else if (action.equals(ACTION_DELETE)) {
            // isUndelete defaults to false when blank or unparsable. It picks both the SOAP method
            // and the result path, so the two always agree.
            boolean undelete = PlatformUtils.toBoolean(context.getValue("isUndelete"),false);
            if(!makeCall){
                soapConnection.setMethod(undelete ? "undelete" : "delete");
                // Each id becomes a repeated ids parameter, so one call deletes or undeletes all
                // of them.
                for (int i = 0; i < context.getCount("id"); i++) {
                    soapConnection.addParameter("ids", context.getValue("id", i));
                }
                if(context.getCount("id") > 1) {
                    first_rows = true;
                }
            }
            endpointTag = undelete ? "/soapenv:Envelope/soapenv:Body/undeleteResponse/result" : "/soapenv:Envelope/soapenv:Body/deleteResponse/result";
        }
        else if(action.equals(ACTION_QUERY)){
            if(!makeCall){
                soapConnection.setMethod("query");
                if(!PlatformUtils.isBlank(context.getValue("batchsize"))) {
                    // QueryOptions is placed in the SOAP header now. The session header is
                    // appended to this same header text later, so both end up in the request.
                    String soapRequest = soapConnection.getSoapHeader() + "<QueryOptions><batchSize>" + PlatformUtils.escapeValue(context.getValue("batchsize")) + "</batchSize></QueryOptions>";
                    soapConnection.setSoapHeader(soapRequest);
                }
                soapConnection.addParameter("queryString", context.getValue("query"));
            }
                 // Query results are parsed per records element, so each returned record becomes
                 // one result row.
                 endpointTag = "/soapenv:Envelope/soapenv:Body/queryResponse/result/records";
        }
        else if(action.equals(ACTION_GET_DELETED)){
            if(!makeCall){
                soapConnection.setMethod("getDeleted");
                soapConnection.addParameter("sObjectType", sTable);
                soapConnection.addParameter("startDate", context.getValue("startdate"));
                soapConnection.addParameter("endDate", context.getValue("enddate"));
            }
            endpointTag = "/soapenv:Envelope/soapenv:Body/getDeletedResponse/result/deletedRecords";
        } else {
            throw Messages.createException("SoapException", "Invalid action type.", new Object[0]);
        }
        soapConnection.setHeaderNamespace("urn:enterprise.soap.sforce.com");
        // Appends to whatever header is already set, such as QueryOptions from the query branch,
        // rather than replacing it.
        String header = soapConnection.getSoapHeader() + "<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + sessionId
                + "</sessionId></SessionHeader>";
        // The header is added only when AllOrNone parses as true, so the element always carries
        // true. A blank or false value adds nothing and the service's default applies.
        if(!PlatformUtils.isBlank(context.getValue("AllOrNone")) && PlatformUtils.toBoolean(context.getValue("AllOrNone"),false)){
            header += "<AllOrNoneHeader><allOrNone>"+PlatformUtils.toBoolean(context.getValue("AllOrNone"),false)+"</allOrNone></AllOrNoneHeader>";
        }
        soapConnection.setSoapHeader(header);
        // Same build-then-send split as in login: the envelope text is built here and posted by
        // HttpRequest below.
        soapConnection.setBuildOnly(true);
        soapConnection.buildRequest();
        String loginBody = soapConnection.getRequestXml();
        soapConnection.setBuildOnly(false);
        // Cleared before the send so errors from an earlier call are never reported with this one.
        faultMessages = new StringBuilder();
        soapErrorFound = false;
        this.throwSoapErrors = PlatformUtils.toBoolean(context.getValue("throwsoaperrors"),true);
        HttpRequest httpLogin = new HttpRequest(context);
        httpLogin.setContentType("text/xml; charset=utf-8");
        // With this instance as handler, sendAndParse calls collectRowErrors for each element
        // under endpointTag.
        httpLogin.setHandler(this);
        httpLogin.sendAndParse(loginBody, null, endpointTag, true);
        // All row errors are raised together once the whole response is parsed. For example, two
        // failing rows give "CODE1:first message. CODE2. " when the second has no message.
        if(soapErrorFound && throwSoapErrors) {
            throw new BatchException(faultMessages.toString());
        }
        this.lastRequest = soapConnection.getLastRequest();
        this.lastResponse = soapConnection.getLastResponse();
        soapConnection.reset();
    }

    @Override
    public void handleRecords(ArrayList<OutputRow> outputRows) throws ConnectorException {

    }

    /**
     * Reads the errors_statuscode and errors_message columns that the parser produced for this
     * result row.
     */
    @Override
    public void collectRowErrors(RequestContext context) throws ConnectorException {
        OutputRow row = context.getInputRow();
        String eCode = row.getValue("errors_statuscode");
        // A failing row is recorded but not advanced, so it is not emitted as output. A successful
        // row, or any row while throwSoapErrors is false, is advanced normally.
        if(eCode != null && throwSoapErrors){
            soapErrorFound = true;
            faultMessages.append(eCode);
            String fMessage = row.getValue("errors_message");
            if(!PlatformUtils.isBlank(fMessage)){
                faultMessages.append(":").append(fMessage);
            }
            faultMessages.append(". ");
        }
        else{
            context.advance();
        }
    }

    public void writeSObject(RequestContext context, String table)
            throws ConnectorException {
        // Every field added afterwards goes inside this sObjects wrapper, whose xsi:type names the
        // table, for example ns:Account for the table Account.
        soapConnection.setWrapperElement("sObjects",
                "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:"+table+"' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'");
        String[] names = PlatformUtils.prefixAll(context.getCurrentRow().getNames("new:*"));
        for (int x = 0; x < names.length; x++) {
            String name = names[x];
            // substring(4) drops the first four characters, the length of the new: prefix. A blank
            // value is sent as fieldsToNull, so leaving a field empty clears it on the server.
            if(PlatformUtils.isBlank(context.getValue(name))) {
                soapConnection.addRawXml("<ns:fieldsToNull>" + PlatformUtils.escapeName(name.substring(4)) + "</ns:fieldsToNull>");
            } else {
                // Names ending in __r carry nested relationship XML and are inserted without
                // escaping. All other values are escaped as text.
                soapConnection.addRawXml("<ns:" + PlatformUtils.escapeName(name.substring(4)) + ">" +
                        (name.endsWith("__r") ? context.getValue(name) : PlatformUtils.escapeValue(context.getValue(name))) +
                        "</ns:" + PlatformUtils.escapeName(name.substring(4)) + ">");
            }
        }
        // The polymorphic columns are parallel multi-value lists read at the same index i. Each
        // index yields one typed relationship element holding the external id field and its value.
        int polyCount = context.getCurrentRow().getCount("polymorphicRelationshipName");
         for(int i = 0; i < polyCount; i++){
            String relationName = context.getCurrentRow().getValue("polymorphicRelationshipName",i);
            String relationValue = context.getCurrentRow().getValue("polymorphicFieldValue",i);
            String relationType = context.getCurrentRow().getValue("polymorphicFieldType",i);
            String relationIDName = context.getCurrentRow().getValue("polymorphicExternalFieldName",i);
                  soapConnection.addRawXml("<ns:" + PlatformUtils.escapeName(relationName) + " xsi:type='ns:"+PlatformUtils.escapeName(relationType)+"'>" +
                          " <ns:"+PlatformUtils.escapeName(relationIDName)+">"+PlatformUtils.escapeValue(relationValue)+"</ns:"+PlatformUtils.escapeName(relationIDName)+">"+
                          "</ns:" + PlatformUtils.escapeName(relationName) + ">");
                 }
        // fileData wins over file. A file path is read and base64-encoded into a Body element,
        // while fileData is inserted as given.
        if (PlatformUtils.isBlank(context.getValue("fileData"))) {
            if (!PlatformUtils.isBlank(context.getValue("file"))) {
                soapConnection.addRawXml("<ns:Body>" + readFileBase64(context,
                        context.getValue("file") ) + "</ns:Body>");
            }
        } else {
            soapConnection.addRawXml("<ns:Body>" + context.getValue("fileData") + "</ns:Body>");
        }
    }
    public void writeSObjects(RequestContext context, String table)
            throws ConnectorException {
        // Names come from the current row, but counts come from the context. Each name may hold
        // several values, one per record to write.
        String[] names = context.getCurrentRow().getNames("new:*");
        boolean[] b_value = new boolean[names.length];
        boolean b_id = false;
        int count = 0;
        for (int x = 0; x < names.length; x++) {
            // count is the largest value count over all new:* columns. For example, new:Name with
            // 3 values and new:Phone with 2 give 3 sObjects, and the third has no Phone.
            if (context.getCount(names[x])  > count) {
                count = context.getCount(names[x] );
            }
            // Relationship columns (__r or @cdata_relation) are flagged so their values are
            // written as raw XML later.
            b_value[x] = names[x].endsWith("__r") || names[x].endsWith("@cdata_relation");
        }
        // Ids are written only when there are several and they match the record count one to one.
        // A single id or none adds no Id element to any record.
        if(context.getCount("id") > 1 && context.getCount("id") == count) {
            b_id = true;
         } else if(context.getCount("id") > 1 && context.getCount("id") != count) {
            throw Messages.createException("QueryException", "The number of input rows does not match the number of input id's! Please make sure that there is an id for each updated row.", new Object[0]);
        }
        for(int i = 0; i < count; i++) {
            soapConnection.addRawXml("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + table + "' " +
                        "xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");
            if(b_id) {
                soapConnection.addRawXml("<ns:Id>" + PlatformUtils.escapeValue(context.getValue("id", i)) + "</ns:Id>");
            }
            for (int x = 0; x < names.length; x++) {
                // Skips columns that have no value at index i, so shorter columns simply leave
                // fields out of later records.
                if ( context.getCount(names[x] ) > i) {
                    String name = names[x];
                    String value = context.getValue(name, i );
                    if (PlatformUtils.isBlank(value)) {
                        // Unlike writeSObject, a blank value clears the field only when the
                        // matching null:<field> column holds "true" at the same index. Otherwise
                        // the field is left out.
                        if (context.getCount("null:" + name.substring(4)) > i && !PlatformUtils.isBlank(context.getValue("null:" + name.substring(4), i)) && context.getValue("null:" + name.substring(4), i).equals("true")) {
                            soapConnection.addRawXml("<ns:fieldsToNull>" + PlatformUtils.escapeName(name.substring(4)) + "</ns:fieldsToNull>");
                        }
                    } else {
                        // The @cdata_relation suffix is removed from the element name. For
                        // example, new:Owner@cdata_relation is written as ns:Owner, with its value
                        // unescaped.
                        if(b_value[x] && names[x].endsWith("@cdata_relation")){
                            name = names[x].substring(0,names[x].indexOf("@cdata_relation"));
                        }
                        soapConnection.addRawXml("<ns:" + PlatformUtils.escapeName(name.substring(4)) + ">" +
                                (b_value[x] ? value : PlatformUtils.escapeValue(value)) +
                                "</ns:" + PlatformUtils.escapeName(name.substring(4)) + ">");
                    }
                }
            }
            // Read from the current row by relationship index, not by record index i, so every
            // sObject gets the same polymorphic elements.
            int polyCount = context.getCurrentRow().getCount("polymorphicRelationshipName");
            for(int x = 0; x < polyCount; x++){
            String relationName = context.getCurrentRow().getValue("polymorphicRelationshipName",x);
            String relationValue = context.getCurrentRow().getValue("polymorphicFieldValue",x);
            String relationType = context.getCurrentRow().getValue("polymorphicFieldType",x);
            String relationIDName = context.getCurrentRow().getValue("polymorphicExternalFieldName",x);
                  soapConnection.addRawXml("<ns:" + PlatformUtils.escapeName(relationName) + " xsi:type='ns:"+PlatformUtils.escapeName(relationType)+"'>" +
                          " <ns:"+PlatformUtils.escapeName(relationIDName)+">"+PlatformUtils.escapeValue(relationValue)+"</ns:"+PlatformUtils.escapeName(relationIDName)+">"+
                          "</ns:" + PlatformUtils.escapeName(relationName) + ">");
                 }
            soapConnection.addRawXml("</sObjects>");
        }
        // Written once after all sObjects elements and outside them, with the same precedence of
        // fileData over file as in writeSObject.
        if (PlatformUtils.isBlank(context.getValue("fileData"))) {
            if (!PlatformUtils.isBlank(context.getValue("file"))) {
                soapConnection.addRawXml("<ns:Body>" + readFileBase64(context,
                        context.getValue("file") ) + "</ns:Body>");
            }
        } else {
            soapConnection.addRawXml("<ns:Body>" + context.getValue("fileData") + "</ns:Body>");
        }


    }

    public String readFileBase64(RequestContext context, String path)
            throws ConnectorException {
        // The whole file is read into memory before encoding.
        byte[] binary = PlatformUtils.readFileBytes(context, path);
        String encoded = "";
        Base64Encoder b64 = new Base64Encoder();
        b64.reset();
        b64.setFormat(1);
        b64.setInput(binary);
        b64.encode();
        byte[] buffer = b64.getOutput();
        try {
            // The encoder output is bytes and is turned into text as UTF-8. Every Java platform
            // supports UTF-8, so the empty fallback is not reached in practice.
            encoded = new String(buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }
/**
 * Helper function to wait the current thread for a given amount of time.
 * @param millis Number of milliseconds to suspend for.
 * @throws ConnectorException Thrown if pumping events fails.
 */
    public void waitMillis(int millis)
            throws ConnectorException {
        // Pumps events in 50 ms slices until the deadline passes. Zero or a negative value returns
        // at once, and the wait can run past the deadline by up to one slice.
        long end_time = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end_time) {
            PlatformUtils.pumpEvents(this, 50, true);
        }
    }

    public String closeJob(String jobId)
            throws ConnectorException {
        // Uses the base class requestContext, not the context field, both for the session and for
        // the row the message is built from.
        ensureSession(requestContext);
        HttpMessage method = new HttpMessage(this.requestContext.getCurrentRow());
        // The job id is appended to the async base URL, which already ends in "/job/".
        String url = buildAsyncJobUrl(serverUrl) + jobId;
        method.setHttpVersion("1.0");
        method.setContentType("application/xml; charset=UTF-8");
        method.setHeader("X-SFDC-Session",sessionId);
        method.setUrl(url);
        HttpResponse oResponse = new HttpResponse(method);
        // A jobInfo body whose state is Closed asks the service to close the job. The reply body
        // is returned as text.
        String sPost = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">" +
                "<state>Closed</state>" +
                "</jobInfo>";
        Exception error = null;
        try {
            oResponse.write(sPost);
            return new HttpResponseReader().read(oResponse);
        } finally {
            oResponse.close();
        }
    }

    /**
     * trustAll can only switch trust-all on; false leaves the message's existing setting
     * unchanged. Cookies are always enabled, and SessionId, access_token and refresh_token are
     * registered as masked names.
     */
    protected static void configureHttpMessage(HttpMessage method, boolean trustAll) {
        if(trustAll){
            method.setTrustAll(true);
        }
        method.setCookieEnabled(true);
        method.getMaskedHeaders().add("SessionId");
        method.getMaskedParams().add("SessionId");
        method.getMaskedParams().add("access_token");
        method.getMaskedParams().add("refresh_token");
    }
    protected void ensureSession(RequestContext conContext) throws ConnectorException {
        // the client of this call's context: a rerun after a refused session comes with another one
        soapConnection = new SoapClient(conContext);
        // A caller-supplied server URL and session id, both non-blank, override any stored session
        // without a login.
        if(!PlatformUtils.isBlank(conContext.getValue("serverurl")) && !PlatformUtils.isBlank(conContext.getValue("sessionid"))){
            this.serverUrl = conContext.getValue("serverurl");
            this.sessionId = conContext.getValue("sessionid");
        }
        else if(PlatformUtils.isBlank(sessionId) || PlatformUtils.isBlank(serverUrl)){
            login(conContext);
        }
        // Leaves the new client with no parameters, so each caller starts from an empty request.
        soapConnection.reset();
    }
    protected SoapResultParser createOutputReader()
            throws ConnectorException {
        SoapResultParser resp = new SoapResultParser(requestContext);
        // passthroughbasiccount true makes the parser only count results. Otherwise the column
        // names come from every value of passthroughoutputcols, and no values give an empty array.
        if(PlatformUtils.toBoolean(requestContext.getValue("passthroughbasiccount"),false)){
            resp.setCountOnly();
        }
        else{
            String[] cols =  new String[requestContext.getCount("passthroughoutputcols")];
            for(int i = 0; i < cols.length;i++){
                cols[i] =  requestContext.getValue("passthroughoutputcols",i);
            }
            resp.setColumnNames(cols);
        }
        return resp;
    }

    protected static String buildAsyncJobUrl(String serverUrl){
       boolean usesNamespace = false;
        // indexOf("/c/")+3 is where the version segment starts. If the last slash lies beyond it,
        // another segment follows the version and is cut off. The URL must contain both /Soap/ and
        // /c/, or the substring calls throw.
        if(serverUrl.indexOf("/c/")+3< serverUrl.lastIndexOf("/")){
             usesNamespace = true;
    }
       // Example: for <base>/Soap/c/V/ORG the result is <base>/async/V/job/. For <base>/Soap/c/V
       // it is the same, because everything after /c/ is taken.
       return serverUrl.substring(0, serverUrl.indexOf("/Soap/")) +
               "/async/" + (usesNamespace ? serverUrl.substring(serverUrl.indexOf("/c/")+3,
               serverUrl.lastIndexOf("/")) : serverUrl.substring(serverUrl.indexOf("/c/")+3)) + "/job/";
    }
/**
 * Writes the values below the given path of the XML reader as output rows.
 */
    protected void extractXmlRows(RequestContext context, XmlReader reader, String startPath)
            throws ConnectorException {
        // The start path is both the current and the root path, with an empty column prefix and
        // advancing on, so one call writes exactly one output row.
        extractXmlRowsRecursive(context, reader, startPath, startPath, "", true);
    }

    protected void extractXmlRowsRecursive(RequestContext context, XmlReader reader, String path, String rootPath, String colPrefix, boolean advance)
            throws ConnectorException {
        reader.goTo(path);
        String myPath = reader.getPath();
        // Compares the position of the last slash in the reader's path with the root's. Nested
        // levels lie at or beyond the root, so their child names become column prefixes.
        boolean isRecord = myPath.lastIndexOf("/") >= rootPath.lastIndexOf("/");
        int count = reader.countChildren();
        int i = 0;
        while(i < count)
        {
            // Children are addressed by 1-based position, so /[1] is the first child of path.
            reader.goTo(path + "/[" + (i+1) + "]");
            if(reader.countChildren() > 0) {
                String newPrefix = colPrefix;
                    if(isRecord)
                    {
                        // Nested element names are joined with "_". For example, a root with a
                        // leaf Id and an Account element holding Name gives the columns Id and
                        // Account_Name.
                        newPrefix += reader.getName() + "_";
                    }
                    extractXmlRowsRecursive(context, reader, path + "/[" + (i+1) + "]", rootPath, newPrefix, advance);
            }
            else {
                    context.putOutput(colPrefix + reader.getName(), reader.getValue());
                }
            // Returns the reader to the parent, because countChildren and goTo of the next child
            // work from the current position.
            reader.goTo(path);
            i++;
        }
        // Only the outermost call, back at the root level, advances the row, so nested calls add
        // columns to the same row.
        if(reader.getPath().lastIndexOf("/") == rootPath.lastIndexOf("/") && advance)
        {
            context.advance();
        }
    }
/**
 * Stores the user / password combination under the header key of the
 * connection's query context.
 * @param conContext Connection context in which to store
 * @param user The user name to use for storing
 * @param password The password to use for storing
 */
    protected void storeCredentials( ConnectionContext conContext, String user,
                                     String password) {
        try {
            QueryContext qc = conContext.getQueryContext();
            // Keeps the existing header entry by selecting it when already set. Otherwise the
            // whole query context is reset before the values are written.
            if (qc.isSet(QueryContext.HEADER_KEY)) {
                qc.setOption(QueryContext.HEADER_KEY);
            } else {
                qc.reset();
            }
            // Nine positional values are stored: "true" first, "0" fifth, the user seventh, the
            // password eighth, and null elsewhere. Their order is what the query context reads by
            // position.
            Vector values = new Vector();
            values.add("true");
            values.add(null);
            values.add(null);
            values.add(null);
            values.add("0");
            values.add(null);
            values.add(user);
            values.add(password);
            values.add(null);
            qc.setValues(QueryContext.HEADER_KEY, values);
        }
        catch (Exception e){
            
        }
    }
    protected boolean isArchived(OutputRow row, ResultContext statement) throws ConnectorException {
        boolean archived = false;
                // Both attributes are looked up on the statement's source object, which for a
                // parsed statement is its WHERE condition.
                if(statement != null && statement.getSource().getObject() != null) {
                    try {
                        ContentValue cValue = DescribeHelper.getAttribute(statement.getSource().getObject(), "isdeleted", false);
                        // A true isdeleted decides at once. A missing or false one falls through
                        // to isarchived.
                        if (cValue != null)
                            archived = cValue.getValue().toBoolean(false);
                        if(!archived) {
                            cValue = DescribeHelper.getAttribute(statement.getSource().getObject(), "isarchived", false);
                            // If the isarchived lookup returns null, the call on it throws and the
                            // catch below ends the lookup, leaving archived false.
                            archived = cValue.getValue().toBoolean(false);
                        }
                    }
                    catch (Exception ignored) {}
                }
         // The row's ArchiveMode column, default false, is consulted last and only when neither
         // attribute marked the row archived.
         if(!archived){
            archived =  PlatformUtils.toBoolean(row.getValue("ArchiveMode"),false);
        }

     return archived;
    }
}
