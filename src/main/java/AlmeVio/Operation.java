package AlmeVio;

/**
 * An operation, under the name some ops implement; SchemaCreator2 is the op interface.
 */
public interface Operation extends SchemaCreator2 {
}
