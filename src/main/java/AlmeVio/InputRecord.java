package AlmeVio;

/**
 * What an operation reads its inputs from and runs other operations through. RequestContext is
 * the full form of it.
 */
public interface InputRecord {
    /**
     * An input as text, or null.
     */
    String getValue(String name);

    default String getString(String name) {
        return getValue(name);
    }

    /**
     * An input or attribute as the object it was set to, such as the "connection".
     */
    Object getObject(String name);

    /**
     * Runs an operation on a row of inputs and hands each row it commits to the listener.
     */
    void execute(SchemaCreator2 operation, OutputRow inputs, ResultListener listener) throws ApiException;
}
