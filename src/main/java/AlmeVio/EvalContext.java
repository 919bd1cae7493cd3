package AlmeVio;

import java.util.Hashtable;

/**
 * What the driver hands a function it evaluates on a row, with the values of its arguments. The
 * functions are found by their upper-case name in functions.
 */
public class EvalContext {
  /** A function the driver evaluates: its value from the values of its arguments. */
  public interface Function {
    Object evaluate(EvalContext context, Object[] args) throws Exception;
  }

  public static final Hashtable<String, Function> functions = new Hashtable<String, Function>();
}
