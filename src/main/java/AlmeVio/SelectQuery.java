package AlmeVio;

/** Marks a statement that is a plain SELECT, so a LIMIT applies to it. */
public interface SelectQuery {
}
