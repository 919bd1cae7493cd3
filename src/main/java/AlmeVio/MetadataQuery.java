package AlmeVio;

/**
 * A query on the connection's metadata: rewriteQuery turns the query asked into the one run on
 * the sys_ tables.
 */
abstract class MetadataQuery {
    protected final ConnectionConfig connection;

    MetadataQuery(ConnectionConfig connection) {
        this.connection = connection;
    }

    protected abstract String rewriteQuery(String query);

    /** The types as a list of SQL strings ('TABLE', 'VIEW'); empty for none. */
    protected static String formatTypes(String[] types) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            sb.append(i > 0 ? ", " : "").append('\'').append(types[i]).append('\'');
        }
        return sb.toString();
    }
}
