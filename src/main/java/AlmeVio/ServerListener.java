package AlmeVio;

/** A listener interface; the callbacks are declared by the interfaces that extend it. */
public interface ServerListener extends java.util.EventListener {}
