/*
 * Immutable pairing of SQL text with a statement category and, when it was classified, the
 * statement object. classify chooses the category through a chain of instanceof tests, and the
 * public constructor takes a category directly and leaves the statement null.
 */
package AlmeVio;

final class StatementInfo
{
  private final String sql;
  private final StatementType2 category;
  private final Logger statement;
  
  /**
   * Only classify passes a statement. The public constructor below stores null for it.
   */
  private StatementInfo(String sql, StatementType2 category, Logger statement)
  {
    this.sql = sql;
    this.category = category;
    this.statement = statement;
  }
  
  public StatementInfo(String sql, StatementType2 category)
  {
    this(sql, category, null);
  }
  


	/**
	 * The first matching test wins, so the order matters for any object that matches several
	 * types. A null or unmatched statement stays OTHERS, because instanceof is false for null.
	 */
	public static StatementInfo classify(String sql, Logger statement) {
		StatementType2 category = StatementType2.OTHERS;
		if ((statement instanceof AlterStatement)) {
			category = StatementType2.ALTER;
		} else if ((statement instanceof CreateUserStatement)) {
			category = StatementType2.CREATE_USER;
		} else if ((statement instanceof CreateDatabaseStatement)) {
			category = StatementType2.CREATE_DATABASE;
		} else if ((statement instanceof CreateTableStatement)) {
			category = StatementType2.CREATE_TABLE;
		} else if ((statement instanceof DropStatement)) {
			category = StatementType2.DROP;
		} else if ((statement instanceof DeleteStatement)) {
			category = StatementType2.DELETE;
		} else if ((statement instanceof GrantStatement)) {
			category = StatementType2.GRANT;
		} else if ((statement instanceof RevokeStatement)) {
			category = StatementType2.REVOKE;
		} else if ((statement instanceof InsertStatement)) {
			category = StatementType2.INSERT;
		} else if ((statement instanceof ShowStatement)) {
			ShowStatement showStatement = (ShowStatement) statement;
			// Two show-type codes get their own categories, and every other show type becomes
			// SHOW_OTHERS.
			if (showStatement.getShowType() == 4) {
				category = StatementType2.SHOW_COLUMNS;
			} else if (showStatement.getShowType() == 33) {
				category = StatementType2.SHOW_TABLES;
			} else {
				category = StatementType2.SHOW_OTHERS;
			}
		} else if ((statement instanceof QueryTarget)) {
			category = StatementType2.SELECT;
		} else if ((statement instanceof SelectVariableStatement)) {
			category = StatementType2.SELECT_VARIABLE;
		} else if ((statement instanceof SetStatement)) {
			category = StatementType2.SET;
		} else if ((statement instanceof GetDeletedStatement)) {
			category = StatementType2.UPSERT;
		} else if ((statement instanceof UpdateStatement)) {
			category = StatementType2.UPDATE;
		} else if ((statement instanceof UseStatement)) {
			category = StatementType2.USE;
		} else if ((statement instanceof ExecStatement)) {
			// ExecStatement and ExecuteStatement both map to EXEC.
			category = StatementType2.EXEC;
		} else if ((statement instanceof ExecuteStatement)) {
			category = StatementType2.EXEC;
		} else if ((statement instanceof DescribeStatement)) {
			category = StatementType2.DESCRIBE;
		}
		return new StatementInfo(sql, category, statement);
	}
  
  public String getSql()
  {
    return this.sql;
  }
  
  /**
   * Returns null when the object was built with the public constructor.
   */
  public Logger getStatement()
  {
    return this.statement;
  }
  
  public StatementType2 getCategory()
  {
    return this.category;
  }
}
