package AlmeVio;

/**
 * Base of the stream cipher cores, which work through static methods on the caller's state.
 */
public abstract class StreamCipherBase {
}
