package AlmeVio;

/** Base of the XML nodes; nodes can be cloned. */
public abstract class BaseNode implements Cloneable {}
