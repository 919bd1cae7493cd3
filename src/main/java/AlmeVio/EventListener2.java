package AlmeVio;

/** A listener interface; the callbacks are declared by the interfaces that extend it. */
public interface EventListener2 extends java.util.EventListener {}
