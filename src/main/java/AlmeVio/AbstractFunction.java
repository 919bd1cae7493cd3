package AlmeVio;

/**
 * A SQL function the local engine evaluates on typed values: its name, its JDBC return type and
 * the number of arguments it takes.
 */
public abstract class AbstractFunction {
    protected final Convert converter = new Convert();
    private final String name;
    private final int returnType;
    private final int minArgs;
    private final int maxArgs;

    public AbstractFunction(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types code of the value. */
    public int getReturnType() {
        return returnType;
    }

    /**
     * The value of the function for these arguments; a function that overrides neither form has
     * none.
     */
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        return evaluate((EvaluationContext) context, args);
    }

    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        throw FunctionException.create(name, "The function {0} is not supported.", new Object[] { name });
    }

    /**
     * Fails unless the number of arguments lies between the least and the most the function takes.
     */
    protected void validateArguments(Object[] args) throws ApiException {
        int count = args == null ? 0 : args.length;
        if (count < minArgs || count > maxArgs) {
            throw FunctionException.create(name, minArgs == maxArgs ? "The function {0} takes {1} arguments, not {3}."
                    : "The function {0} takes {1} to {2} arguments, not {3}.", new Object[] { name, minArgs, maxArgs, count });
        }
    }

    protected void checkArgs(Object[] args) throws ApiException {
        validateArguments(args);
    }

    protected void checkParameters(Object[] args) throws ApiException {
        validateArguments(args);
    }

    protected void checkArguments(Object[] args) throws ApiException {
        validateArguments(args);
    }

    protected void validateArgs(Object[] args) throws ApiException {
        validateArguments(args);
    }

    protected boolean isNull(Object value) {
        return value == null;
    }
}
