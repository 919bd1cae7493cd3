package AlmeVio;

/**
 * The base of the SQL functions in formatter form, evaluated on their arguments as text; FunctionInfo
 * holds their members.
 */
public abstract class FunctionBase implements FunctionInfo {
}
