package AlmeVio;

/**
 * Another name for ErrorFactory.
 */
public class SqlErrors extends ErrorFactory {
}
