/*
 * Schema command that always fails, reporting the statement's SQL as unsupported under
 * INFORMATION_SCHEMA.
 */
package AlmeVio;

final class InformationSchemaUnsupported extends SchemaCommand {
   @Override
   protected ResultSetReader2 executeQuery() throws Exception {
      throw SqlErrors.create("INFORMATION_SCHEMA", "The SQL statement '{0}' is not supported.", new Object[]{statement.getSql()});
   }
}
