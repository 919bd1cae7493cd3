package AlmeVio;

/**
 * A visitor over the tree: conditions pass it down to their operands, and each TableReference
 * (column, function, "*") reached hands itself to handle. Subclasses override handle.
 */
public class TaskContext {
  public void handle(TableReference ref) throws Exception {
  }
}
