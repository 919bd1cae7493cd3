package AlmeVio;

/** Shared empty arrays. */
class EmptyArrays {
  public static final byte[] EMPTY_BYTES = new byte[0];
}
