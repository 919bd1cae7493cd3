package AlmeVio;

/** One JOIN of a select: its kind, its table and its ON condition (null without ON). */
public class JoinClause {
  private final JoinType joinType;
  private final TableRef table;
  private final BaseTask condition;

  public JoinClause(JoinType joinType, TableRef table, BaseTask condition) {
    this.joinType = joinType;
    this.table = table;
    this.condition = condition;
  }

  public JoinType getJoinType() {
    return joinType;
  }

  public TableRef getTable() {
    return table;
  }

  /** The alias of the joined table, else its name. */
  public String getAlias() {
    return table.getAliasName();
  }

  public ContentValue getCondition() {
    return condition;
  }
}
