package AlmeVio;

/**
 * A row handed to a ResultListener, from which the answered row is taken.
 */
public interface ResultRowHolder {
    ResultRow getResultRow();
}
