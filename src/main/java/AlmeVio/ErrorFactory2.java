package AlmeVio;

/**
 * Another name for ErrorFactory.
 */
public class ErrorFactory2 extends ErrorFactory {
}
