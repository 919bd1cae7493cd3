package AlmeVio;

/**
 * The thread that serves one client session; it holds the system variables that session sees.
 */
class SessionThread {
    private final SystemVariables systemVariables;

    public SessionThread(VariableTable global) {
        systemVariables = new SystemVariables(global);
    }

    public SystemVariables getSystemVariables() {
        return systemVariables;
    }
}
