package AlmeVio;

/**
 * A step that pages a REST read: it is set up from the context, takes the key of each row read,
 * counts the rows of a page, and gives the paged result the URL of the next page.
 */
public abstract class PageTransform {
    public abstract void init(RequestContext context) throws ApiException;

    public abstract void captureKey(DatabaseObject row) throws ApiException;

    public abstract void advance(DatabaseObject row) throws ApiException;

    public abstract void applyPageUrl(RequestContext context) throws ApiException;

    public abstract boolean hasMore();
}
