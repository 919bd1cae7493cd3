package AlmeVio;

/**
 * The provider stack AggregateFunctions.buildProvider builds, as the engine holds it.
 */
public interface DataProvider extends DataSource {
}
