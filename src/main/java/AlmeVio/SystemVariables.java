package AlmeVio;

/**
 * The system variables of one session: the global table, shared by all sessions, and the
 * session's own table, which starts as a copy of the global one.
 */
class SystemVariables {
    public final VariableTable global;
    public final VariableTable session;

    public SystemVariables(VariableTable global) {
        this.global = global;
        this.session = (VariableTable) global.clone();
    }
}
