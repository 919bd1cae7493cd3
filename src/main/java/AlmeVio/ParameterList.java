package AlmeVio;

/**
 * The values bound to a statement's parameters, by name ("1", "2", ... for positional ones).
 */
public class ParameterList extends ColumnList<ColumnValue> {
}
