package AlmeVio;

/**
 * Another name for NameMapper, the base of the operations: the ops that extend it under this name
 * share its state and helpers.
 */
public class SalesforceOperations extends NameMapper {
}
