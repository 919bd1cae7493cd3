package AlmeVio;

/** What gives a table factory its schema, and whether an unknown column is an error. */
interface TableSource {
    SchemaSource createSchema() throws Exception;

    boolean failOnColumnError();
}
