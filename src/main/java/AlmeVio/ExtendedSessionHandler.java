/*
 * Session handler type that adds nothing to SessionHandler's members.
 */
package AlmeVio;

public interface ExtendedSessionHandler extends SessionHandler {

}
