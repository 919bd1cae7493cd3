package AlmeVio;

/**
 * An operation that sends a Metadata API request; another name for SchemaCreator2.
 */
public interface MetadataCommand extends SchemaCreator2 {
}
