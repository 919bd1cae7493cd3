package AlmeVio;

import java.util.List;

/**
 * EXEC name @a = 'x', @b = ?: a stored procedure call. Each parameter is a ColumnRef2 whose name
 * is the parameter name without '@' (null when positional) and whose value is a literal or a
 * parameter marker.
 */
public class ExecStatement extends Logger {
  ExecStatement(String text, TableRef procedure) {
    super(text, procedure);
  }

  public List<ColumnRef2> getParameters() {
    return columns;
  }
}
