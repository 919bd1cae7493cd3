package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The SELECT step over parsed statements: how it optimizes, when it runs, how it binds and keeps rows. */
class SelectQueryStepTest {

  /** A step over a statement on tables described as Name and Industry. */
  private static SelectQueryStep step(String sql, String passthrough) {
    Properties props = new Properties();
    props.setProperty("QueryPassthrough", passthrough);
    ConnectionInfo info = new ConnectionInfo(props);
    SelectQueryStep step = new SelectQueryStep();
    step.optimizer = info;
    step.context = new ExecutionContext(info) {
      FieldTable getTableSchema(String name) {
        return new FieldTable(new ColumnInfo[] { new ColumnInfo("Name", Types.VARCHAR, 80), new ColumnInfo("Industry", Types.VARCHAR, 40) });
      }
    };
    step.statement = SelectStatement.parse(sql);
    return step;
  }

  /** A step of the chain that resolves columns. */
  private static class ResolvingStep extends ColumnResolver implements QueryStep {
    public QueryStep getNext() {
      return null;
    }

    public ResultSetReader2 fetch(Object result, Object key, int rowCount) {
      return null;
    }
  }

  @Test
  void optimizeExpandsTheAsteriskAndWeighsConstantCriteria() throws Exception {
    SelectQueryStep never = step("SELECT * FROM Account WHERE 1 = 0", "false");
    assertTrue(never.optimize());
    assertEquals("Name", ((BaseComponent) never.statement.getColumns().get(0)).getName());
    assertEquals("Industry", ((BaseComponent) never.statement.getColumns().get(1)).getName());
    assertEquals(2, never.mode);
    SelectQueryStep always = step("SELECT Name FROM Account WHERE 1 = 1", "false");
    assertTrue(always.optimize());
    assertNull(always.statement.getWhere());
    assertEquals(0, always.mode);
    SelectQueryStep folded = step("SELECT Name FROM Account WHERE Name = 'a' AND 1 = 1", "false");
    assertTrue(folded.optimize());
    assertTrue(folded.statement.getWhere() instanceof ComparisonCriteria);
    SelectQueryStep noRows = step("SELECT Name FROM Account LIMIT 0", "false");
    assertFalse(noRows.optimize());
    assertEquals(2, noRows.mode);
    SelectQueryStep passedThrough = step("SELECT * FROM Account", "true");
    assertFalse(passedThrough.optimize());
    assertTrue(passedThrough.statement.getColumns().get(0) instanceof CountAllMarker);
  }

  @Test
  void aTableWithAnEmptyNameRunsOnlyWithoutRewriteOrWithNoTableQueries() {
    assertTrue(step("SELECT Name FROM Account", "false").canExecute());
    SelectQueryStep empty = step("SELECT Name FROM Account", "false");
    empty.statement.setTable(new TableRef(""));
    assertFalse(empty.canExecute());
    SelectQueryStep passedThrough = step("SELECT Name FROM Account", "true");
    passedThrough.statement.setTable(new TableRef(""));
    assertTrue(passedThrough.canExecute());
    AggregateFunctions.options.put(ConnectorOption.SupportNoTableQuery, true);
    try {
      assertTrue(empty.canExecute());
    } finally {
      AggregateFunctions.options.put(ConnectorOption.SupportNoTableQuery, false);
    }
  }

  @Test
  void executeBindsColumnsOnlyWithAResolvingStepAndRowsAreKeptForTheStatement() throws Exception {
    SelectQueryStep unresolved = step("SELECT Name FROM Account", "false");
    unresolved.execute();
    assertNull(((ColumnRef) unresolved.statement.getColumns().get(0)).getOwner());

    SelectQueryStep step = step("SELECT Name, Other FROM Account WHERE Industry = 'Energy' LIMIT 1", "false");
    step.next = new ResolvingStep();
    step.input = new ListResultReader(Arrays.asList(Arrays.asList("Acme", 1), Arrays.asList("Globex", 2)));
    step.prepare();
    assertEquals("Account", ((ColumnRef) step.statement.getColumns().get(0)).getOwner().getName());
    assertNull(((ColumnRef) step.statement.getColumns().get(1)).getOwner());
    assertEquals("Account", ((ColumnRef) ((ComparisonCriteria) step.statement.getWhere()).getLeft()).getOwner().getName());
    assertTrue(step.output.next());
    assertEquals("Acme", step.output.getObject(0));
    assertFalse(step.output.next());

    CacheEntry kept = step.cachedResult;
    step.input = null;
    step.prepare();
    assertSame(kept, step.cachedResult);
    assertTrue(step.output.next());
    assertEquals("Acme", step.output.getObject(0));
  }
}
