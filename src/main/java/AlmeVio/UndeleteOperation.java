package AlmeVio;

/**
 * The undelete call (salesforceUndelete, the Undelete procedure): restores from the recycle bin the
 * records whose ids are the values of "id", or those listed as &lt;ids&gt; elements in "xml".
 * One row (id, success) is committed per record.
 */
public class UndeleteOperation extends DeleteRowOperation {

    public void execute(RequestContext context) throws ApiException {
        context.setAttribute("isUndelete", "true");
        if (!PlatformUtils.isEmpty(context.getValue("xml"))) {
            context.setAttribute("soapbody", "<undelete xmlns=\"urn:enterprise.soap.sforce.com\">" + context.getValue("xml") + "</undelete>");
        }
        super.execute(context);
    }
}
