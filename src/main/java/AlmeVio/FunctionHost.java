package AlmeVio;

/**
 * The server a BuiltinFunction runs in: it finds the session thread of a thread id.
 */
interface FunctionHost {
    /**
     * The SessionThread of that id, or null.
     */
    Object lookup(String threadId);
}
