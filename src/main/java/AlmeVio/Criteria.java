package AlmeVio;

/** A filter condition of a statement, as Logger.getWhere gives it. */
public interface Criteria {
}
