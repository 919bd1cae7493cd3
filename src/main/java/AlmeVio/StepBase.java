package AlmeVio;

/**
 * A step of a local query: prepare sets the rows it hands on (output) from the rows of the step
 * before it (input). A step whose rows may be kept for a later run of the same query is
 * cacheable.
 */
abstract class StepBase {
    protected boolean cacheable = true;
    protected ResultSetReader2 input;
    protected ResultSetReader2 output;

    protected abstract void prepare() throws Exception;

    /** Hands the input on as it is. */
    protected void passThrough() {
        output = input;
    }
}
