package AlmeVio;

/**
 * The paged result an operation runs for, as it finds it under the context attribute
 * "pageprovider": the operation hands it the token of the next page, which the paging ops name
 * by what they page with.
 */
public interface PageProvider extends PageResult {
    default void setPage(String page) {
        setQueryId(page);
    }

    default void setNextUrl(String url) {
        setQueryId(url);
    }
}
