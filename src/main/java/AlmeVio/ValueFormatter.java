package AlmeVio;

/**
 * Another name for AbstractFunction2, the base of the attribute formatters.
 */
public abstract class ValueFormatter extends AbstractFunction2 {
}
