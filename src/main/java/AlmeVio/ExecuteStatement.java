package AlmeVio;

/** EXECUTE name ..., CALL name(...) and {call name(...)}: the same call as ExecStatement. */
public class ExecuteStatement extends ExecStatement {
  ExecuteStatement(String text, TableRef procedure) {
    super(text, procedure);
  }
}
