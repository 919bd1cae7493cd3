package AlmeVio;

/**
 * How much of a cached listing SessionVariables holds: nothing, some entries, or all of them.
 */
public enum CacheState {
    Empty, Partial, Full
}
