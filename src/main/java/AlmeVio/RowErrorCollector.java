package AlmeVio;

/**
 * An operation whose work is to create a job: running it creates the job.
 */
public interface RowErrorCollector extends SchemaCreator2 {
    void createJob(RequestContext context) throws ApiException;

    String getSoapName();

    default void execute(RequestContext context) throws ApiException {
        createJob(context);
    }
}
