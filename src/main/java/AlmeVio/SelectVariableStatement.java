package AlmeVio;

/** SELECT @@name, ...: the variables are the columns. */
public class SelectVariableStatement extends Logger {
  SelectVariableStatement(String text) {
    super(text, null);
  }
}
