package AlmeVio;

/**
 * Another name for FunctionBase.
 */
public abstract class SqlFunction extends FunctionBase {
}
