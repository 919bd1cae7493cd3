package AlmeVio;

/**
 * A SQL function that reads the state of the server it runs in: its host finds the session
 * thread a call comes from.
 */
abstract class BuiltinFunction extends AbstractFunction {
    protected final FunctionHost host;

    public BuiltinFunction(FunctionHost host, String name, int returnType, int minArgs, int maxArgs) {
        super(name, returnType, minArgs, maxArgs);
        this.host = host;
    }
}
