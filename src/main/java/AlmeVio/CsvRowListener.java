package AlmeVio;

/**
 * An operation that takes the fields of a CSV text as they are read: each field, then the end of
 * each record. It runs through execute(InputRecord).
 */
public interface CsvRowListener extends SchemaCreator2 {
    void onField(String value);

    void onRecordEnd();

    void execute(InputRecord record) throws ApiException;

    default void execute(RequestContext context) throws ApiException {
        execute((InputRecord) context);
    }

    default String getDisplayName() {
        return getDescription();
    }
}
