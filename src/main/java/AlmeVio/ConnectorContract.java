package AlmeVio;

/**
 * An operation that talks to the service, under the name some ops implement; SchemaCreator2 is
 * the op interface. An op of this kind either runs in execute or, as DescribeObjectOperation does,
 * starts in initialize, which execute then calls. It extends Operation so that this execute is
 * the one an op implementing both inherits.
 */
public interface ConnectorContract extends Operation {
    default void execute(RequestContext context) throws ApiException {
        initialize(context);
    }

    /**
     * The start of an op that does not override execute.
     */
    default void initialize(InputRecord input) throws ApiException {
        throw new ApiException("operation", "The operation " + getClass().getSimpleName() + " has no entry point.");
    }

    /**
     * Told of each row a response gives; nothing to do by default.
     */
    default void collectRowErrors(InputRecord input) throws ApiException {
    }

    default String getTitle() {
        return null;
    }

    default String getRawName() {
        return null;
    }
}
