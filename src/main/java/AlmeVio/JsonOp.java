package AlmeVio;

/**
 * How a JSON builder writes a value at a path: as a string, a boolean, a number or null, or as
 * given (SET: the value is written as a string and replaces what is there).
 */
public enum JsonOp {
  SET, STRING, BOOLEAN, NUMBER, NULL
}
