package AlmeVio;

/**
 * Takes the records a MetadataExtractor finds: each one is made the current row of the context
 * and handed to collectRowErrors.
 */
public interface RecordHandler {
    void collectRowErrors(InputRecord record) throws ApiException;

    /**
     * The name of the source the handler creates, or null when it creates none.
     */
    default String getSourceName() {
        return null;
    }
}
