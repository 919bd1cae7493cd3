package AlmeVio;

/**
 * The class given as the QuerySlicer option, for splitting a query into slices read one after
 * another. Nothing reads the option yet: a query runs as one SOQL query paged by the service.
 */
public final class QuerySlicer {
    private QuerySlicer() {
    }
}
