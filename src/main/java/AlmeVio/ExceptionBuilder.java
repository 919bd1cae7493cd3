package AlmeVio;

/**
 * Another name for ErrorFactory.
 */
public class ExceptionBuilder extends ErrorFactory {
}
