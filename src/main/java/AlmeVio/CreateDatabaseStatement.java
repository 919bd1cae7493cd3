package AlmeVio;

/** CREATE DATABASE (or SCHEMA) name; the table name is the database name. */
public class CreateDatabaseStatement extends Logger {
  CreateDatabaseStatement(String text, TableRef database) {
    super(text, database);
  }
}
