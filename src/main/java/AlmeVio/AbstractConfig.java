package AlmeVio;

/**
 * Base of the settings beans: a copy of one is a field-by-field clone.
 */
public abstract class AbstractConfig implements Cloneable {
}
