package AlmeVio;

/**
 * A parsed statement that runs itself on the engine connection (CHECKCACHE): validate checks
 * that it may run, buildQuery gives its rows.
 */
abstract class Statement2 extends Logger {
    protected boolean checkCapabilities = true;
    protected ScriptDataConnection provider;
    protected ConnectionInfo connection;

    Statement2() {
        super(null, null);
    }

    protected void validate() throws Exception {
        if (getTable() == null || PlatformUtils.isNullOrEmpty(getTable().getName())) {
            throw ErrorFactory.create("Statement2", Messages.TABLE_NAME_EMPTY);
        }
    }

    protected abstract ResultSetReader2 buildQuery() throws Exception;

    protected Logger getStatement() {
        return this;
    }

    /**
     * The statement's rows on a connection.
     */
    ResultSetReader2 run(ScriptDataConnection provider, ConnectionInfo connection) throws Exception {
        this.provider = provider;
        this.connection = connection;
        validate();
        return buildQuery();
    }
}
