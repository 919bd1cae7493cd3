package AlmeVio;

/**
 * How much of a query the service can run: all of it, part of it (the rest is done locally) or
 * none.
 */
public enum SupportLevel {
  Full, Partial, None
}
