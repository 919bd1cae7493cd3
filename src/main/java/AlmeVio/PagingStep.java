/*
 * Builds the URL of the next page by storing a key attribute value from a document and writing it
 * into a query parameter. init reads the settings and resets the page count. captureKey stores the
 * key. applyPageUrl passes the rebuilt URL to the page provider. advance counts calls and updates
 * the flag that hasMore reports.
 */
package AlmeVio;

public class PagingStep
  extends PageTransform
{
  private static String PAGE_SIZE_KEY = "transform:pageSize";
  
  private String pageValue;
  
  private String keyAttr;
  
  private String urlParam;
  
  private int pageSize;
  
  private int pageIndex;
  
  boolean hasMoreRows = true;
  
  @Override
  public void init(RequestContext g)
    throws ApiException
  {
    // When the configured key attribute is empty, "Id" is used.
    this.keyAttr = PlatformUtils.defaultIfEmpty(g.getString("KeyAttr"), "Id");
    this.urlParam = g.getString("UrlParam");
    this.pageIndex = 0;
    // Falls back to -1 when the page size setting gives no number.
    this.pageSize = PlatformUtils.toInt(g.getString(PAGE_SIZE_KEY), -1);
    // A single-row request starts with no further pages.
    this.hasMoreRows = (!PlatformUtils.toBoolean(g.getString("isSingleRow"), false));
  }
  
  @Override
  public void advance(DatabaseObject doc)
    throws ApiException
  {
    // With pageSize 3, the first two calls set false and the third sets true. With -1, every call
    // sets true.
    this.hasMoreRows = (++this.pageIndex >= this.pageSize);
  }
  
  @Override
  public void captureKey(DatabaseObject doc)
    throws ApiException
  {
    this.pageValue = doc.getValue(this.keyAttr);
  }
  
  @Override
  public void applyPageUrl(RequestContext g)
    throws ApiException
  {
    String url = g.getString("url");
    // No next URL is set until a non-empty key has been captured.
    if (!PlatformUtils.isNullOrEmpty(this.pageValue))
    {
      String q = "&" + this.urlParam + "=";
      int p = url.indexOf(q);
      String appendUrl = "";
      // If the parameter already appears after the first character, everything after its "=" is
      // replaced. For example, "u?a=1&after=5" with key 9 becomes "u?a=1&after=9". Otherwise
      // "&param=value" is appended.
      if (p > 0) {
        appendUrl = url.substring(0, p + q.length()) + this.pageValue;
      } else {
        appendUrl = url + q + this.pageValue;
      }
      ((PageProvider) g.getObject("pageprovider")).setNextUrl(appendUrl);
    }
  }
  
  @Override
  public boolean hasMore()
  {
    return this.hasMoreRows;
  }
}
