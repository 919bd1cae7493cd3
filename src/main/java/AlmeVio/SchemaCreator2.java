package AlmeVio;

/**
 * An operation: it reads its inputs from the context it runs in and commits its rows there.
 */
public interface SchemaCreator2 {
    /**
     * Names some ops give themselves; the engine reads none of them.
     */
    default String getDescription() {
        return null;
    }

    default String getSessionInfo() {
        return null;
    }

    default String getName() {
        return null;
    }

    default String getPrefix() {
        return null;
    }

    /**
     * Runs the op; an op that names its entry point run (SoqlQueryHandler) is run through it.
     */
    default void execute(RequestContext context) throws ApiException {
        run(context);
    }

    default void run(RequestContext context) throws ApiException {
        throw new ApiException("operation", "The operation " + getClass().getSimpleName() + " has no entry point.");
    }

    default String getSoapAction() {
        return null;
    }
}
