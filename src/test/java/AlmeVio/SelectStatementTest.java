package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The parser's rules, one test per statement kind, checked on the tree SoqlBuilder reads. */
class SelectStatementTest {

  private static SelectStatement parse(String sql) {
    SelectStatement s = SelectStatement.parse(sql);
    assertNull(s.error, s.error);
    return s;
  }

  private static StatementType2 classify(SelectStatement s) {
    return StatementInfo.classify(s.getText(), s.getTarget()).getCategory();
  }

  @Test
  void selectWithJoinsFilterGroupingOrderAndLimit() {
    SelectStatement s = parse("SELECT a.Name AS n, COUNT(*), COUNT(DISTINCT c.Email) FROM Account a "
        + "LEFT JOIN Contact c ON a.Id = c.AccountId WHERE (a.Type = 'X' OR NOT a.Name LIKE 'B%') "
        + "AND c.Id IN ('1', '2') AND a.Rating IS NOT NULL GROUP BY a.Name HAVING COUNT(c.Id) > 1 "
        + "ORDER BY 1 DESC NULLS LAST LIMIT 10 OFFSET 5");
    assertSame(s, s.getTarget());
    assertSame(s, s.getSelect());
    assertEquals(StatementType2.SELECT, classify(s));
    assertEquals("Account", s.getTable().getName());
    assertEquals("a", s.getTable().getAlias());
    ColumnRef2 name = (ColumnRef2) s.getColumns().get(0);
    assertEquals("n", name.getAlias());
    assertSame(s.getTable(), name.getOwner());
    assertEquals("Account.Name", name.getQualifiedName());
    FunctionField count = (FunctionField) s.getColumns().get(1);
    assertTrue(count.getArguments().get(0) instanceof CountAllMarker);
    FunctionField distinct = (FunctionField) ((FunctionField) s.getColumns().get(2)).getArguments().get(0);
    assertEquals("DISTINCT", distinct.getName());
    JoinClause join = s.getJoins().get(0);
    assertEquals(JoinType.LEFT, join.getJoinType());
    assertEquals("c", join.getAlias());
    assertEquals("Account.Id", ((ComparisonCriteria) join.getCondition()).getLeftName());
    AndOrCondition where = (AndOrCondition) s.getWhere();
    assertEquals(LogicalOp.And, where.getOperator());
    ComparisonCriteria notNull = (ComparisonCriteria) where.getRight();
    assertEquals("IS NOT", notNull.getOperatorSymbol());
    ComparisonCriteria in = (ComparisonCriteria) ((AndOrCondition) where.getLeft()).getRight();
    assertEquals(CompareOp.IN, in.getOperator());
    assertEquals(2, ((ValueList) in.getRight()).getValues().size());
    AndOrCondition or = (AndOrCondition) ((AndOrCondition) where.getLeft()).getLeft();
    assertEquals(LogicalOp.Or, or.getOperator());
    assertEquals(CompareOp.LIKE, ((ComparisonCriteria) ((NegatedCriteria) or.getRight()).getCriteria()).getOperator());
    assertEquals(1, s.getGroupBy().size());
    assertTrue(((ComparisonCriteria) s.getHaving()).getLeft() instanceof FunctionField);
    OrderByItem order = s.getOrderBy().get(0);
    assertSame(name, order.getField());
    assertEquals(SortDirection.Desc, order.getDirection());
    assertTrue(order.hasNullOrdering() && !order.nullsFirst());
    assertEquals(10, s.getLimit());
    assertEquals(5, s.getOffset());
    assertEquals(2, s.getFilterColumns().size(), "the ON condition's columns");
  }

  @Test
  void parametersAreBoundInOrder() throws Exception {
    SelectStatement s = parse("SELECT * FROM Account WHERE Id = ? AND Name = @name AND Amount > ?");
    assertTrue(s.getColumns().get(0) instanceof CountAllMarker);
    assertEquals(3, s.getParameters().size());
    assertNull(s.getParameters().get(0).getName());
    assertEquals("name", s.getParameters().get(1).getName());
    s.getParameters().get(0).bind("001");
    s.getParameters().get(2).bind(Integer.valueOf(5));
    ConstantValue amount = s.getParameters().get(2);
    assertEquals(ValueType.NUMBER, amount.getValueHolder().getValueType());
    assertEquals("5", amount.getValueHolder().evaluate(""));
    assertEquals(ValueType.STRING, s.getParameters().get(0).getValueType());
    assertFalse(s.getParameters().get(1).isConstant());
  }

  @Test
  void dmlStatements() {
    SelectStatement ins = parse("INSERT INTO Account (Name, Rating) VALUES ('Acme', ?)");
    assertEquals(StatementType.INSERT, ins.getStatementType());
    assertEquals(StatementType2.INSERT, classify(ins));
    assertEquals("Account", ins.getInsert().getTable().getName());
    ColumnRef2 rating = (ColumnRef2) ins.getInsert().getColumns().get(1);
    assertEquals("Rating", rating.getName());
    assertSame(ins.getParameters().get(0), rating.getValue());
    assertEquals("Acme", ((ColumnRef2) ins.getInsert().getTable().getColumns().get(0)).getValue().asString(null));

    SelectStatement sel = parse("INSERT INTO Account (Name) SELECT Name FROM Lead");
    assertEquals("Lead", sel.getInsert().getSelect().getTableName());

    SelectStatement ups = parse("UPSERT INTO Account (Id, Name) VALUES ('1', 'B')");
    assertNull(ups.getInsert());
    assertEquals(StatementType.UPSERT, ups.getStatementType());
    assertEquals(2, ups.getUpsert().getColumns().size());

    SelectStatement upd = parse("UPDATE Account SET Name = 'N', Rating = NULL WHERE Id = '1'");
    assertEquals(StatementType2.UPDATE, classify(upd));
    assertEquals("N", ((ColumnRef2) upd.getUpdate().getColumns().get(0)).getValue().asString(null));
    assertEquals(CompareOp.EQUAL, ((ComparisonCriteria) upd.getUpdate().getWhere()).getOperator());
    assertNull(upd.getSelect());

    SelectStatement del = parse("DELETE FROM Account WHERE Id IN (SELECT AccountId FROM Contact)");
    assertEquals(StatementType2.DELETE, classify(del));
    assertEquals("Contact", ((SubqueryCriteria) del.getDelete().getWhere()).getSelect().getTableName());
  }

  @Test
  void procedureCalls() {
    SelectStatement exec = parse("EXEC GetUserInfo @a = 'x', @b = 2");
    assertEquals(StatementType.EXEC, exec.getStatementType());
    assertEquals(StatementType2.EXEC, classify(exec));
    ExecStatement e = (ExecStatement) exec.getTarget();
    assertEquals("GetUserInfo", e.getName());
    assertEquals("b", e.getParameters().get(1).getName());
    assertEquals("2", e.getParameters().get(1).getValue().asString(null));

    ExecStatement call = (ExecStatement) parse("{call CreateSchema(?, 'y')}").getTarget();
    assertTrue(call instanceof ExecuteStatement);
    assertNull(call.getParameters().get(0).getName());
    assertTrue(call.getParameters().get(0).getValue().isParameter());

    SelectStatement pos = parse("EXEC Proc ?");
    assertSame(pos.getParameters().get(0), ((ExecStatement) pos.getTarget()).getParameters().get(0).getValue());
  }

  @Test
  void getDeletedAndDdl() {
    SelectStatement gd = parse("GETDELETED FROM Account WHERE LastModifiedDate > '2020-01-01'");
    assertEquals(StatementType.GETDELETED, gd.getStatementType());
    assertEquals(StatementType2.UPSERT, classify(gd));
    assertEquals("Account", gd.getTable().getName());
    assertEquals("Account", gd.getFrom().getName());
    assertNotNull(gd.getTarget().getWhere());

    SelectStatement ct = parse("CREATE TABLE T1 (Id VARCHAR(18) PRIMARY KEY, Amount DECIMAL(10,2) NOT NULL)");
    assertEquals(StatementType2.CREATE_TABLE, classify(ct));
    ColumnDef amount = ((CreateTableStatement) ct.getTarget()).getFields().get(1);
    assertEquals("10", amount.length);
    assertEquals("2", amount.scale);
    assertFalse(amount.nullable);
    assertTrue(((CreateTableStatement) ct.getTarget()).getFields().get(0).primaryKey);

    assertEquals(StatementType2.ALTER, classify(parse("ALTER TABLE T1 ADD Note VARCHAR(80)")));
    assertEquals(StatementType2.DROP, classify(parse("DROP TABLE T1")));
  }

  @Test
  void otherStatementsAreClassified() {
    assertEquals(StatementType2.SHOW_TABLES, classify(parse("SHOW TABLES")));
    assertEquals(StatementType2.SHOW_COLUMNS, classify(parse("SHOW COLUMNS FROM Account")));
    assertEquals(StatementType2.SET, classify(parse("SET x = 1")));
    assertEquals(StatementType2.USE, classify(parse("USE CRM")));
    assertEquals(StatementType2.DESCRIBE, classify(parse("DESCRIBE Account")));
    assertEquals(StatementType2.SELECT_VARIABLE, classify(parse("SELECT @@version")));
    assertEquals(StatementType2.GRANT, classify(parse("GRANT SELECT ON Account TO u")));
    assertEquals(StatementType2.REVOKE, classify(parse("REVOKE SELECT ON Account FROM u")));
    assertEquals(StatementType2.CREATE_USER, classify(parse("CREATE USER u")));
    assertEquals(StatementType2.CREATE_DATABASE, classify(parse("CREATE DATABASE d")));
  }

  @Test
  void badSqlComesBackWithItsError() {
    for (String sql : new String[] {"SELEC Name FROM Account", "SELECT Name FROM", "SELECT Name FROM Account WHERE",
        "UPDATE Account SET", "SELECT 'open FROM Account", "INSERT INTO Account (Name) VALUES ('a', 'b')", ""}) {
      SelectStatement s = SelectStatement.parse(sql);
      assertNotNull(s.error, sql);
      assertNull(s.getTarget(), sql);
    }
    assertEquals("Unexpected end of text.", SelectStatement.parse("SELECT Name FROM").error);
  }
}
