package AlmeVio;

/** Base of the setting holders; a holder can be cloned. */
public abstract class AbstractConfig implements Cloneable {}
