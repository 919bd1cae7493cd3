/*
 * Gives ModuleException a fixed category and message, taking only the cause as input.
 */
package AlmeVio;

class NoMoreChannelsException extends ModuleException {
    public NoMoreChannelsException(Throwable cause) {
        super("Cluster", "No more channels.", cause);
    }
}
