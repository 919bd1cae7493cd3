package AlmeVio;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Recursive-descent parser from SQL text to the syntax tree, over SoqlTokenizer tokens. Errors
 * are ApiExceptions that SelectStatement.parse turns into the error field. Column qualifiers are
 * resolved to the FROM / JOIN table they name once the statement's tables are known.
 */
final class SqlParser {
  private final SoqlTokenizer tok;
  private final String text;
  private final SelectStatement result;
  /** Columns made in the current statement or sub-select, waiting for their owner. */
  private Vector<ColumnRef> scope = new Vector<ColumnRef>();

  private SqlParser(String text, SelectStatement result) {
    this.text = text;
    this.tok = new SoqlTokenizer(text);
    this.result = result;
  }

  static SelectStatement parse(String sql) {
    SelectStatement st = new SelectStatement(sql);
    try {
      SqlParser p = new SqlParser(sql, st);
      if (p.tok.getError() != null) throw new ApiException("SQL", p.tok.getError());
      p.statement();
      p.accept(";");
      if (!p.tok.atEnd()) throw p.unexpected();
    } catch (RuntimeException e) {
      st.error = e.getMessage() == null ? e.toString() : e.getMessage();
      st.target = null;
      st.statementType = StatementType.UNKNOWN;
    }
    return st;
  }

  private void statement() {
    SoqlToken t = tok.peek();
    if (t.matches("SELECT") && tok.peek2().type == TokenType.Parameter && tok.peek2().text.startsWith("@@")) {
      tok.next();
      SelectVariableStatement s = new SelectVariableStatement(text);
      do {
        s.columns.add(new ColumnRef2(null, tok.next().text, alias(), null));
      } while (accept(","));
      done(StatementType.UNKNOWN, s);
    } else if (t.matches("SELECT") || t.type == TokenType.Open) {
      select(result);
      done(StatementType.SELECT, result);
    } else if (t.matches("INSERT") || t.matches("UPSERT")) {
      insert();
    } else if (t.matches("UPDATE")) {
      tok.next();
      UpdateStatement u = new UpdateStatement(text, tableRef());
      tok.expect("SET");
      do {
        BaseComponent c = path(nameToken());
        if (!(c instanceof ColumnRef2)) throw new ApiException("SQL", "SET needs a column: " + c + ".");
        tok.expect("=");
        u.columns.add(new ColumnRef2(((ColumnRef2) c).getOwner(), c.getName(), null, expr()));
      } while (accept(","));
      whereAndDone(StatementType.UPDATE, u);
    } else if (t.matches("DELETE")) {
      tok.next();
      accept("FROM");
      whereAndDone(StatementType.DELETE, new DeleteStatement(text, tableRef()));
    } else if (t.matches("GETDELETED")) {
      tok.next();
      tok.expect("FROM");
      whereAndDone(StatementType.GETDELETED, new GetDeletedStatement(text, tableRef()));
    } else if (t.matches("CHECKCACHE")) {
      tok.next();
      CheckCacheStatement check = new CheckCacheStatement();
      check.text = text;
      check.setTable(tableName());
      done(StatementType.CHECKCACHE, check);
    } else if (t.matches("EXEC") || t.matches("EXECUTE") || t.matches("CALL") || t.matches("{")) {
      exec();
    } else if (t.matches("CREATE")) {
      create();
    } else if (t.matches("ALTER")) {
      alter();
    } else if (t.matches("DROP")) {
      tok.next();
      if (accept("TABLE")) {
        if (accept("IF")) tok.expect("EXISTS");
      } else {
        nameToken();
      }
      done(StatementType.DROP, new DropStatement(text, tableName()));
    } else if (t.matches("GRANT") || t.matches("REVOKE")) {
      skipRest();
      done(StatementType.UNKNOWN, t.matches("GRANT") ? new GrantStatement(text) : new RevokeStatement(text));
    } else if (t.matches("SHOW")) {
      tok.next();
      int type = 0;
      TableRef table = null;
      if (accept("TABLES")) {
        type = 33;
      } else if (accept("COLUMNS")) {
        if (!accept("FROM")) tok.expect("IN");
        type = 4;
        table = tableName();
      }
      skipRest();
      done(StatementType.UNKNOWN, new ShowStatement(text, type, table));
    } else if (t.matches("SET")) {
      tok.next();
      SetStatement s = new SetStatement(text);
      do {
        String name = tok.peek().type == TokenType.Parameter ? tok.next().text : nameToken();
        if (!accept("TO")) tok.expect("=");
        s.columns.add(new ColumnRef2(name, expr()));
      } while (accept(","));
      done(StatementType.UNKNOWN, s);
    } else if (t.matches("USE")) {
      tok.next();
      done(StatementType.UNKNOWN, new UseStatement(text, new TableRef(nameToken())));
    } else if (t.matches("DESCRIBE") || t.matches("DESC")) {
      tok.next();
      done(StatementType.UNKNOWN, new DescribeStatement(text, tableName()));
    } else {
      throw new ApiException("SQL", "Unsupported statement: " + (t.type == TokenType.End ? "empty text" : t.text) + ".");
    }
  }

  /** Sets the kind and target; the result also carries the target's table and WHERE. */
  private void done(StatementType type, Logger target) {
    result.statementType = type;
    result.target = target;
    if (target != result) {
      result.table = target.table;
      result.where = target.where;
    }
  }

  private void whereAndDone(StatementType type, Logger s) {
    if (accept("WHERE")) s.where = condition();
    resolve(s);
    s.table.columns = s.columns;
    done(type, s);
  }

  // ---- SELECT

  private SelectStatement subSelect() {
    Vector<ColumnRef> outer = scope;
    scope = new Vector<ColumnRef>();
    SelectStatement s = new SelectStatement(null);
    s.nested = true;
    s.statementType = StatementType.SELECT;
    s.target = s;
    select(s);
    scope = outer;
    return s;
  }

  private void select(SelectStatement s) {
    if (accept("(")) {
      select(s);
      tok.expect(")");
      return;
    }
    tok.expect("SELECT");
    s.distinct = accept("DISTINCT");
    if (accept("TOP")) s.limit = intValue();
    do {
      s.columns.add(selectItem());
    } while (accept(","));
    if (accept("FROM")) {
      s.table = tableRef();
      TableRef last = s.table;
      while (true) {
        JoinType type;
        if (accept(",")) {
          s.joins.add(new JoinClause(JoinType.CROSS, tableRef(), null));
          last = link(last, s.joins.get(s.joins.size() - 1));
          continue;
        } else if (accept("INNER") || tok.peek().matches("JOIN")) {
          type = JoinType.INNER;
        } else if (accept("LEFT")) {
          type = JoinType.LEFT;
        } else if (accept("RIGHT")) {
          type = JoinType.RIGHT;
        } else if (accept("FULL")) {
          type = JoinType.FULL;
        } else if (accept("CROSS")) {
          type = JoinType.CROSS;
        } else {
          break;
        }
        accept("OUTER");
        tok.expect("JOIN");
        TableRef table = tableRef();
        s.joins.add(new JoinClause(type, table, accept("ON") ? condition() : null));
        last = link(last, s.joins.get(s.joins.size() - 1));
      }
    }
    if (accept("WHERE")) s.where = condition();
    if (accept("GROUP")) {
      tok.expect("BY");
      do {
        s.groupBy.add(expr());
      } while (accept(","));
    }
    if (accept("HAVING")) s.having = condition();
    if (accept("ORDER")) {
      tok.expect("BY");
      do {
        s.orderBy.add(orderItem(s));
      } while (accept(","));
    }
    if (accept("LIMIT")) s.limit = intValue();
    if (accept("OFFSET")) s.offset = intValue();
    resolve(s);
  }

  private TableReference selectItem() {
    BaseComponent e = expr();
    String alias = alias();
    if (e instanceof ColumnRef2) {
      ColumnRef2 c = (ColumnRef2) e;
      return alias == null ? c : column(c.getOwner(), c.getName(), alias);
    } else if (e instanceof FunctionField) {
      FunctionField f = (FunctionField) e;
      return alias == null ? f : new FunctionField(f.getSchemaName(), f.getName(), f.getArguments(), alias, null);
    } else if (e instanceof CountAllMarker && alias == null) {
      return (CountAllMarker) e;
    }
    throw new ApiException("SQL", "Unsupported select item: " + e + ".");
  }

  /** ORDER BY item; a number picks a select item, as does the alias of one. */
  private OrderByItem orderItem(SelectStatement s) {
    BaseComponent e = expr();
    if (e instanceof ConstantValue && ((ConstantValue) e).getValueType() == ValueType.NUMBER) {
      int i = Integer.parseInt(e.toString());
      if (i < 1 || i > s.columns.size()) throw new ApiException("SQL", "ORDER BY position " + i + " is not in the select list.");
      e = (BaseComponent) s.columns.get(i - 1);
    } else if (e instanceof ColumnRef && ((ColumnRef) e).getOwner() == null) {
      for (Object item : s.columns) {
        if (PlatformUtils.equalsIgnoreCase(((TableReference) item).getAlias(), e.getName())) e = (BaseComponent) item;
      }
    }
    if (!(e instanceof TableReference)) throw new ApiException("SQL", "Unsupported ORDER BY item: " + e + ".");
    SortDirection dir = accept("DESC") ? SortDirection.Desc : SortDirection.Asc;
    if (dir == SortDirection.Asc) accept("ASC");
    Boolean nullsFirst = null;
    if (accept("NULLS")) {
      nullsFirst = Boolean.valueOf(accept("FIRST"));
      if (!nullsFirst.booleanValue()) tok.expect("LAST");
    }
    return new OrderByItem((TableReference) e, dir, nullsFirst);
  }

  /** A FROM / JOIN / DML table: [catalog.][schema.]name [[AS] alias] or (SELECT ...) alias. */
  private TableRef tableRef() {
    if (accept("(")) {
      SelectStatement sub = subSelect();
      tok.expect(")");
      accept("AS");
      return new TableRef(sub, nameToken());
    }
    TableRef t = tableName();
    String alias = alias();
    return alias == null ? t : new TableRef(t.getCatalog(), t.getSchema(), t.getName(), alias);
  }

  private TableRef tableName() {
    Vector<String> parts = new Vector<String>();
    parts.add(nameToken());
    while (accept(".")) parts.add(nameToken());
    int n = parts.size();
    if (n > 3) throw new ApiException("SQL", "Too many name parts in " + String.join(".", parts) + ".");
    return new TableRef(n > 2 ? parts.get(0) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1));
  }

  private String alias() {
    if (accept("AS")) return nameToken();
    SoqlToken t = tok.peek();
    return t.type == TokenType.Identifier ? tok.next().text : null;
  }

  /** Points each qualified column of the scope at the table its qualifier names. */
  private void resolve(Logger s) {
    for (ColumnRef c : scope) {
      TableRef q = c.getOwner();
      TableRef t = q == null ? null : s.findTable(q.getName());
      if (t != null) c.setOwner(t);
    }
    scope.clear();
  }

  // ---- conditions

  private BaseTask condition() {
    BaseTask c = andCondition();
    while (accept("OR")) c = new AndOrCondition(c, LogicalOp.Or, andCondition());
    return c;
  }

  private BaseTask andCondition() {
    BaseTask c = notCondition();
    while (accept("AND")) c = new AndOrCondition(c, LogicalOp.And, notCondition());
    return c;
  }

  private BaseTask notCondition() {
    if (accept("NOT")) return new NegatedCriteria(notCondition());
    if (tok.peek().type == TokenType.Open && !tok.peek2().matches("SELECT")) {
      tok.next();
      BaseTask c = condition();
      tok.expect(")");
      return c;
    }
    return predicate();
  }

  private BaseTask predicate() {
    BaseComponent left = expr();
    if (accept("IS")) {
      boolean not = accept("NOT");
      tok.expect("NULL");
      return new ComparisonCriteria(left, not ? CompareOp.IS_NOT : CompareOp.IS, new ConstantValue(ValueType.NULL, null));
    }
    boolean not = accept("NOT");
    if (accept("IN")) {
      tok.expect("(");
      CompareOp op = not ? CompareOp.NOT_IN : CompareOp.IN;
      if (tok.peek().matches("SELECT")) {
        SelectStatement sub = subSelect();
        tok.expect(")");
        if (!(left instanceof ColumnRef2)) throw new ApiException("SQL", "IN (SELECT ...) needs a column on its left.");
        return new SubqueryCriteria((ColumnRef2) left, op, new SubqueryExpression(sub));
      }
      ColumnList<BaseComponent> values = new ColumnList<BaseComponent>();
      do {
        values.add(expr());
      } while (accept(","));
      tok.expect(")");
      return new ComparisonCriteria(left, op, new ValueList(values));
    }
    BaseTask c;
    if (accept("LIKE")) {
      c = new ComparisonCriteria(left, CompareOp.LIKE, expr());
    } else if (accept("BETWEEN")) {
      BaseComponent low = expr();
      tok.expect("AND");
      c = new AndOrCondition(new ComparisonCriteria(left, CompareOp.GREATER_EQUAL, low), LogicalOp.And,
          new ComparisonCriteria(left, CompareOp.LESS_EQUAL, expr()));
    } else if (not) {
      throw unexpected();
    } else {
      String[] symbols = {"=", "!=", "<>", "<", "<=", ">", ">="};
      CompareOp[] ops = {CompareOp.EQUAL, CompareOp.NOT_EQUAL, CompareOp.NOT_EQUAL, CompareOp.LESS,
        CompareOp.LESS_EQUAL, CompareOp.GREATER, CompareOp.GREATER_EQUAL};
      for (int i = 0; i < symbols.length; i++) {
        if (accept(symbols[i])) return new ComparisonCriteria(left, ops[i], expr());
      }
      throw unexpected();
    }
    return not ? new NegatedCriteria(c) : c;
  }

  // ---- expressions

  private BaseComponent expr() {
    SoqlToken t = tok.next();
    switch (t.type) {
      case Parameter:
        if (t.text.startsWith("@@")) return column(null, t.text, null);
        ConstantValue p = new ConstantValue(t.text);
        result.parameters.add(p);
        return p;
      case String:
        return new ConstantValue(ValueType.STRING, t.text);
      case Number:
        return number(t.text);
      case Open:
        BaseComponent e = tok.peek().matches("SELECT") ? new SubqueryExpression(subSelect()) : expr();
        tok.expect(")");
        return e;
      default:
    }
    if (t.matches("-") && tok.peek().type == TokenType.Number) return number("-" + tok.next().text);
    if (t.matches("*")) return new CountAllMarker();
    if (t.matches("NULL")) return new ConstantValue(ValueType.NULL, null);
    if (t.matches("TRUE") || t.matches("FALSE")) return new ConstantValue(ValueType.BOOLEAN, Boolean.valueOf(t.matches("TRUE")));
    if (t.type == TokenType.Keyword && tok.peek().type == TokenType.Open || t.type == TokenType.Identifier) return path(t.text);
    throw unexpected(t);
  }

  /** A column path a.b.c (the last part is the column), t.* or a function call name(args). */
  private BaseComponent path(String first) {
    if (accept("(")) {
      ColumnList args = new ColumnList();
      if (accept("DISTINCT")) {
        ColumnList inner = new ColumnList();
        inner.add(expr());
        args.add(new FunctionField("DISTINCT", inner));
      } else if (!tok.peek().matches(")")) {
        do {
          args.add(expr());
        } while (accept(","));
      }
      tok.expect(")");
      return new FunctionField(first, args);
    }
    Vector<String> parts = new Vector<String>();
    parts.add(first);
    while (accept(".")) {
      if (accept("*")) return new CountAllMarker();
      parts.add(nameToken());
    }
    String name = parts.remove(parts.size() - 1);
    TableRef owner = parts.isEmpty() ? null : new TableRef(String.join(".", parts));
    return column(owner, name, null);
  }

  private ColumnRef2 column(TableRef owner, String name, String alias) {
    ColumnRef2 c = new ColumnRef2(owner, name, alias, null);
    scope.add(c);
    return c;
  }

  private static ConstantValue number(String s) {
    Object v;
    try {
      v = s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 ? (Object) Long.valueOf(s) : new BigDecimal(s);
    } catch (NumberFormatException e) {
      v = new BigDecimal(s);
    }
    return new ConstantValue(ValueType.NUMBER, v);
  }

  // ---- other statements

  private void insert() {
    StatementType type = tok.next().matches("UPSERT") ? StatementType.UPSERT : StatementType.INSERT;
    accept("INTO");
    InsertStatement s = new InsertStatement(text, tableName());
    Vector<String> names = new Vector<String>();
    if (tok.peek().type == TokenType.Open && !tok.peek2().matches("SELECT")) {
      tok.next();
      do {
        names.add(nameToken());
      } while (accept(","));
      tok.expect(")");
    }
    if (accept("VALUES")) {
      tok.expect("(");
      int i = 0;
      do {
        if (i >= names.size()) throw new ApiException("SQL", "VALUES has more values than the column list.");
        s.columns.add(new ColumnRef2(names.get(i++), expr()));
      } while (accept(","));
      tok.expect(")");
      if (i < names.size()) throw new ApiException("SQL", "VALUES has fewer values than the column list.");
      if (tok.peek().matches(",")) throw new ApiException("SQL", "Only one row of VALUES is supported.");
    } else {
      s.select = subSelect();
      for (String n : names) s.columns.add(new ColumnRef2(n));
    }
    s.table.columns = s.columns;
    done(type, s);
  }

  private void exec() {
    SoqlToken first = tok.next();
    boolean escape = first.matches("{");
    if (escape) {
      if (accept("?")) tok.expect("=");
      tok.expect("CALL");
    }
    ExecStatement s = first.matches("EXEC") ? new ExecStatement(text, tableName()) : new ExecuteStatement(text, tableName());
    boolean parens = accept("(");
    if (!tok.atEnd() && !tok.peek().matches(")") && !tok.peek().matches(";") && !tok.peek().matches("}")) {
      do {
        String name = null;
        if (tok.peek().type == TokenType.Parameter && tok.peek().text.startsWith("@") && tok.peek2().matches("=")) {
          name = tok.next().text.substring(1);
          tok.next();
        }
        BaseComponent v = expr();
        if (!(v instanceof ConstantValue)) throw new ApiException("SQL", "A procedure parameter must be a literal or a parameter marker: " + v + ".");
        s.columns.add(new ColumnRef2(name, v));
      } while (accept(","));
    }
    if (parens) tok.expect(")");
    if (escape) tok.expect("}");
    done(StatementType.EXEC, s);
  }

  private void create() {
    tok.next();
    if (accept("TABLE")) {
      if (accept("IF")) {
        tok.expect("NOT");
        tok.expect("EXISTS");
      }
      CreateTableStatement s = new CreateTableStatement(text, tableName());
      tok.expect("(");
      do {
        if (accept("PRIMARY")) {
          tok.expect("KEY");
          tok.expect("(");
          do {
            String key = nameToken();
            for (ColumnDef d : s.fields) d.primaryKey |= d.name.equalsIgnoreCase(key);
          } while (accept(","));
          tok.expect(")");
        } else {
          s.fields.add(columnDef());
        }
      } while (accept(","));
      tok.expect(")");
      done(StatementType.CREATE, s);
    } else if (accept("VIEW")) {
      view(OperationType.CREATEVIEW);
    } else if (accept("USER")) {
      TableRef user = new TableRef(nameToken());
      skipRest();
      done(StatementType.CREATE, new CreateUserStatement(text, user));
    } else if (accept("DATABASE") || accept("SCHEMA")) {
      done(StatementType.CREATE, new CreateDatabaseStatement(text, new TableRef(nameToken())));
    } else {
      throw unexpected();
    }
  }

  /** CREATE / ALTER VIEW name AS SELECT ...: parsed as the SELECT. */
  private void view(OperationType op) {
    tableName();
    tok.expect("AS");
    select(result);
    result.operationType = op;
    done(StatementType.SELECT, result);
  }

  private void alter() {
    tok.next();
    if (accept("VIEW")) {
      view(OperationType.ALTERVIEW);
    } else if (accept("TABLE")) {
      AlterTableStatement s = new AlterTableStatement(text, tableName());
      do {
        if (accept("ADD")) {
          accept("COLUMN");
          s.fields.add(columnDef());
        } else {
          tok.expect("DROP");
          accept("COLUMN");
          s.columns.add(new ColumnRef2(nameToken()));
        }
      } while (accept(","));
      done(StatementType.ALTER, s);
    } else {
      nameToken();
      TableRef object = tableName();
      skipRest();
      done(StatementType.ALTER, new AlterStatement(text, object));
    }
  }

  /**
   * name TYPE[(length[, scale])] [PRIMARY KEY] [NOT NULL] as DdlDialect reads it, then any of
   * PRIMARY KEY, NOT NULL, NULL and DEFAULT value.
   */
  private ColumnDef columnDef() {
    ColumnDef d;
    try {
      d = new DdlDialect().parseColumn(tok);
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException("SQL", e.getMessage(), e);
    }
    d.size = d.length;
    while (true) {
      if (accept("PRIMARY")) {
        tok.expect("KEY");
        d.primaryKey = true;
      } else if (accept("NOT")) {
        tok.expect("NULL");
        d.nullable = false;
      } else if (accept("NULL")) {
        d.nullable = true;
      } else if (accept("DEFAULT")) {
        d.defaultValue = expr().toString();
      } else {
        return d;
      }
    }
  }

  // ---- tokens

  private boolean accept(String s) {
    if (!tok.peek().matches(s)) return false;
    tok.next();
    return true;
  }

  /** An identifier, quoted or not; a keyword is taken as a name here too. */
  private String nameToken() {
    SoqlToken t = tok.peek();
    if (t.type != TokenType.Identifier && t.type != TokenType.Keyword) throw unexpected();
    return tok.next().text;
  }

  private int intValue() {
    SoqlToken t = tok.next();
    try {
      return Integer.parseInt(t.text);
    } catch (NumberFormatException e) {
      throw unexpected(t);
    }
  }

  private void skipRest() {
    while (!tok.atEnd() && !tok.peek().matches(";")) tok.next();
  }

  private ApiException unexpected() {
    return unexpected(tok.peek());
  }

  private static ApiException unexpected(SoqlToken t) {
    return new ApiException("SQL", t.type == TokenType.End ? "Unexpected end of text."
        : "Unexpected " + t.text + " at " + (t.start + 1) + ".");
  }

  /** Makes a join the related reference of the table before it; its table comes next. */
  private static TableRef link(TableRef previous, JoinClause join) {
    previous.related = join;
    return join.getTable();
  }
}
