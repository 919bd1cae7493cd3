package AlmeVio;

/**
 * The class given as the ProviderOptionsExtensionClass option: the connector's options are those
 * AggregateFunctions.registerOptions sets and need no extension. Nothing reads the option yet.
 */
public final class ProviderOptionsExtension {
    private ProviderOptionsExtension() {
    }
}
