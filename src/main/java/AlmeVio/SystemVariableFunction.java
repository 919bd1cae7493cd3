package AlmeVio;

class SystemVariableFunction extends BuiltinFunction {
    public static final String FUNCTION_NAME = "MYSQL_SYSTEM_VARIABLE";

    /**
     * Expects exactly three arguments: variable name, scope, and thread id.
     */
    public SystemVariableFunction(FunctionHost parent) {
        super(parent, FUNCTION_NAME, 12, 3, 3);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
        String threadId = (String) args[2];
        String sesAvsScope = (String) args[1];
        String fName = (String) args[0];
        VariableTable svm
                = null;
        SessionThread call = (SessionThread) host.lookup(threadId);
        // Only the text "GLOBAL", in any case, picks the global table. Any other scope, including
        // null, reads the session table.
        if (PlatformUtils.equalsIgnoreCase("GLOBAL", sesAvsScope)) {
            svm = call.getSystemVariables().global;
        }
        else {
            svm = call.getSystemVariables().session;
        }
        return svm.getVariable(fName);

    }
}
