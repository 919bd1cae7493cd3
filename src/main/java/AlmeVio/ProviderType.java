package AlmeVio;

/**
 * The layout of the provider stack that AggregateFunctions.buildProvider builds: ALTERNATE reads
 * every page of a result at once; any other (null) leaves paging to the caller.
 */
public enum ProviderType {
    ALTERNATE
}
