package AlmeVio;

/**
 * An operation: it reads its inputs from the context it runs in and commits its rows there.
 */
public interface SchemaCreator2 {
    void execute(RequestContext context) throws ApiException;

    default String getSoapAction() {
        return null;
    }
}
