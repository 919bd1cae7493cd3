package AlmeVio;

/**
 * Reads the next page of an earlier query: the queryMore call with the locator of the
 * "querylocator" input (the page token rows@next).
 */
public class QueryMoreOperation extends QueryOperation {

  protected String buildCall(RequestContext context) {
    return "<queryMore><queryLocator>" + PlatformUtils.escapeXml(context.getValue("querylocator")) + "</queryLocator></queryMore>";
  }
}
