package AlmeVio;

/** CREATE USER name ...; the table name is the user name. */
public class CreateUserStatement extends Logger {
  CreateUserStatement(String text, TableRef user) {
    super(text, user);
  }
}
