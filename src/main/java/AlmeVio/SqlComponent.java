package AlmeVio;

/**
 * A part that SQL functions and their value holders share; it has no members of its own.
 */
public interface SqlComponent {
}
