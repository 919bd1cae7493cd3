package AlmeVio;

/**
 * The part of a WHERE condition that names only one table of a join.
 */
public class SplitCriteria {
  public String tableName;
  public BaseTask criteria;
}
