package AlmeVio;

/**
 * NameMapper for the operations that take their context as an InputRecord: the context is also
 * kept as the Executor that runs their child operations.
 */
public abstract class OperationBase extends NameMapper implements SchemaCreator2 {
    protected Executor currentRecord;

    public void execute(RequestContext context) throws ApiException {
        execute((InputRecord) context);
    }

    public abstract void execute(InputRecord inputs) throws ApiException;

    protected void initialize(InputRecord inputs) throws ApiException {
        currentRecord = (Executor) inputs;
        initialize((RequestContext) inputs);
    }
}
