package AlmeVio;

/**
 * Marker type for handlers of bulk query results.
 */
public interface BulkQueryHandler extends ResultHandler {
}
