package AlmeVio;

/** Kinds of JOIN; a comma between tables is CROSS. */
public enum JoinType {
  INNER,
  LEFT,
  RIGHT,
  FULL,
  CROSS;
}
