package AlmeVio;

/**
 * Marks, as the value of the ExternalBulkInfoColumns option, that the connector reports bulk job
 * information (JobId and the like) as columns of its own. Nothing reads the option yet.
 */
public final class ExternalBulkInfoColumns {
    private ExternalBulkInfoColumns() {
    }
}
