package AlmeVio;

/**
 * Where a script's feed call reads its feed from; load hands the feed's items to the context as
 * rows.
 */
public interface FeedSource {
    void setFileName(String fileName);

    void load(RequestContext ctx, boolean reloadMetadata) throws ApiException;

    DatabaseObject getInfo(RequestContext ctx) throws ApiException;
}
