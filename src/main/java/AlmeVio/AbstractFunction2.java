package AlmeVio;

/**
 * The base of the attribute formatters; FunctionInfo holds their members.
 */
public abstract class AbstractFunction2 implements FunctionInfo {
}
