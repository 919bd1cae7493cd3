package AlmeVio;

/**
 * The context as an op that hands records back to a callback sees it; RequestContext is the context.
 */
public interface RecordCallbackContext extends Executor {
}
