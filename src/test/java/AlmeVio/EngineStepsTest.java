package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The local engine's steps, queries, table factory, resolvers and literal formatter. */
class EngineStepsTest {

  @Test
  void noCacheStepPassesRowsOnAndEmptyQueryHasNone() throws Exception {
    NoCacheStep step = new NoCacheStep();
    assertFalse(step.cacheable);
    step.input = new ListResultReader(Collections.singletonList(Arrays.asList("a")));
    step.prepare();
    assertTrue(step.output.next());
    assertEquals("a", step.output.getObject(0));
    assertFalse(new EmptyRowsQuery(new OutputColumn[] { new OutputColumn("Name", "string") }).execute().next());
  }

  @Test
  void delegatingTableFactoryTypesColumnsFromTheDelegatesSchema() throws Exception {
    final boolean[] fail = { true };
    TableSource source = new TableSource() {
      public SchemaSource createSchema() {
        return (catalog, schema, table) -> new ColumnInfo[] { new ColumnInfo("Name", java.sql.Types.VARCHAR, 255),
            new ColumnInfo("Amount", java.sql.Types.DOUBLE, 18) };
      }

      public boolean failOnColumnError() {
        return fail[0];
      }
    };
    Properties props = new Properties();
    props.setProperty("DefaultColumnSize", "300");
    ConnectionInfo info = new ConnectionInfo(props);
    DelegatingTableFactory factory = new DelegatingTableFactory(source, info, new SqlCache());
    FieldTable table = factory.createTable(SelectStatement.parse("SELECT Amount, Name FROM Deal"), info, false);
    assertEquals(java.sql.Types.DOUBLE, table.getColumn(0).getType());
    assertEquals("Name", table.getColumnName(1));
    assertThrows(ApiException.class, () -> factory.createTable(SelectStatement.parse("SELECT Name, Owner FROM Deal"), info, false));
    fail[0] = false;
    assertEquals(300, factory.createTable(SelectStatement.parse("SELECT Name, Owner FROM Deal"), info, true).getColumn(1).getColumnSize());
  }

  @Test
  void localeFormatterRewritesNumberLiteralsForTheCulture() throws Exception {
    Properties props = new Properties();
    props.setProperty("Culture", "de-DE");
    ExecutionContext context = new ExecutionContext(new ConnectionInfo(props)) {
      Hashtable<String, FieldTable> getTableSchemas(SelectStatement statement) {
        Hashtable<String, FieldTable> tables = new Hashtable<String, FieldTable>();
        tables.put("deal", new FieldTable(new ColumnInfo[] { new ColumnInfo("Amount", java.sql.Types.DOUBLE, 18),
            new ColumnInfo("Code", java.sql.Types.VARCHAR, 10) }));
        return tables;
      }
    };
    SelectStatement done = new LocaleValueFormatter(context)
        .rewrite(SelectStatement.parse("SELECT Name FROM Deal WHERE 1234.5 = Amount AND '1.5' = Code"));
    AndOrCondition both = (AndOrCondition) done.getWhere();
    assertEquals("1234,5", ((ConstantValue) ((ComparisonCriteria) both.getLeft()).getLeft()).asString(null));
    assertEquals("1.5", ((ConstantValue) ((ComparisonCriteria) both.getRight()).getLeft()).asString(null));
  }

  @Test
  void cachedResultResolverTypesColumnsAndFunctionsFromCachedTables() throws Exception {
    Hashtable<String, FieldTable> cached = new Hashtable<String, FieldTable>();
    cached.put("deal", new FieldTable(new ColumnInfo[] { new ColumnInfo("Amount", java.sql.Types.DOUBLE, 18),
        new ColumnInfo("Name", java.sql.Types.VARCHAR, 80) }));
    SelectStatement select = SelectStatement.parse("SELECT Name, MAX(Amount), COUNT(Id), Other FROM Deal");
    CachedResultResolver resolver = new CachedResultResolver(null, select, cached, true);
    ColumnList items = select.getColumns();
    assertEquals(80, resolver.resolve(null, (TableReference) items.get(0)).getColumnSize());
    assertEquals(java.sql.Types.DOUBLE, resolver.resolve(null, (TableReference) items.get(1)).getType());
    assertEquals(java.sql.Types.INTEGER, resolver.resolve(null, (TableReference) items.get(2)).getType());
    assertEquals(2000, resolver.resolve(null, (TableReference) items.get(3)).getColumnSize());
    assertNull(new CachedResultResolver(null, select, cached, false).resolve(null, (TableReference) items.get(3)));
  }
}
