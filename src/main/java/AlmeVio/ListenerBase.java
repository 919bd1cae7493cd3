package AlmeVio;

/** A listener interface; the callbacks are declared by the interfaces that extend it. */
public interface ListenerBase extends java.util.EventListener {}
