package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The query-engine pieces no statement reaches yet: table filters, schema queries, cells, target lists, row sets. */
class QueryEnginePartsTest {

  @Test
  void nestedJoinFilterDropsOnlyNamedNestedJoins() {
    TableRef table = new TableRef("cat", "sch", "Account", "a");
    TableRef nested = new TableRef("j", new JoinClause(JoinType.INNER, table, null));
    assertTrue(new NestedJoinFilter(true).reject(nested, TableKind.NestedJoin));
    assertFalse(new NestedJoinFilter(true).accept(nested, TableKind.NestedJoin));
    assertTrue(new NestedJoinFilter(false).accept(nested, TableKind.NestedJoin));
    assertFalse(new NestedJoinFilter(true).reject(table, TableKind.SimpleTable));
    TableRef kept = new NestedJoinFilter(true).project(nested, TableKind.NestedJoin);
    assertEquals("j", kept.getAlias());
    assertSame(table, kept.getRelatedRef().getTable());
    TableRef plain = new NestedJoinFilter(true).project(table, TableKind.NestedQuery);
    assertEquals("a", plain.getName());
    assertEquals("cat.sch.Account", new NestedJoinFilter(false).project(table, TableKind.JoinPart).i());
  }

  @Test
  void schemaQueriesAreRewrittenOnTheSysTables() {
    SchemaQueryBuilder builder = new SchemaQueryBuilder(null);
    assertEquals("SELECT REPLACE(CONCAT('[',CatalogName, '][' ,SchemaName, '][' ,TableName,']'), '[]', '') AS Id,"
        + " TableName, CatalogName, SchemaName  FROM sys_tables WHERE TableType IN ('VIEW')",
        builder.rewriteQuery("select * from asys_views"));
    assertEquals("SELECT Name FROM Account", builder.rewriteQuery("SELECT Name FROM Account"));
  }

  @Test
  void cellsReadAndWriteTheirCharsAndLink() {
    CharBuffer memory = new CharBuffer(16);
    CellRef cell = new CellRef(memory, 4);
    cell.writeChar((short) 'x');
    cell.writeNextChar(Short.MAX_VALUE);
    cell.addToNextChar((short) 1);
    assertEquals('x', cell.copy().readChar());
    assertEquals(Short.MIN_VALUE, cell.readNextChar());
    assertNull(cell.getLink());
    cell.setLink(new BufferCursor(memory, 70000));
    assertEquals(70000, cell.getLink().getPosition());
    assertEquals(4, cell.getView().position);
    cell.setLink(null);
    assertNull(cell.getLink());
  }

  @Test
  void targetListGivesTheValuesOfOneTablesColumnsAndPicksWeightedItems() {
    TableRef account = new TableRef("Account");
    TargetList targets = new TargetList(null);
    BaseComponent a = new ConstantValue("a"), b = new ConstantValue("b");
    targets.add(new TargetColumn(account, a));
    targets.add(new TargetColumn(new TableRef("account"), b));
    assertArrayEquals(new BaseComponent[] { a, b }, targets.extractValues(account));
    targets.add(new TargetColumn(new TableRef("Contact"), b));
    assertNull(targets.extractValues(account));
    assertFalse(targets.hasAggregate());
    assertFalse(targets.isNested());
    targets.resetWeights();
    ValueSelector selector = targets.createSelector(false);
    assertTrue(selector instanceof WeightedSelector);
    for (int i = 0; i < 20; i++) {
      int index = selector.next();
      assertTrue(index >= 0 && index < 3);
    }
    assertEquals(1, new WeightedSelector(new int[] { 0, 3, 0 }).next());
    ExpressionList single = new ExpressionList("one", targets, true);
    single.add(new TargetColumn(account, a));
    assertEquals(0, single.createSelector(false).next());
    assertSame(targets, single.getParent());
  }

  @Test
  void rowSetAdapterReadsTheRowOfItsPageAndSourceAdapterTheRowsOfItsSource() throws Exception {
    DataPage page = new DataPage(2, 10);
    page.newRow();
    page.setValue(0, "Acme");
    page.newRow();
    page.setValue(0, "Globex");
    page.setValue(1, 7);
    RowSetAdapter reader = new RowSetAdapter(null, null, null);
    assertEquals(0, reader.getColumnCount());
    reader.setSource(page);
    reader.setPosition(1);
    java.util.Hashtable<String, String> row = new java.util.Hashtable<>();
    reader.fill(row);
    assertEquals(Map.of("0", "Globex", "1", "7"), row);
    reader.setPosition(0);
    row.clear();
    reader.fill(row);
    assertEquals(Map.of("0", "Acme"), row);
    reader.setSource(page);
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> reader.fill(row));

    List<DatabaseObject> rows = List.of(new DatabaseObject());
    boolean[] opened = { false };
    SourceAdapter adapter = new SourceAdapter(new RowSource() {
      public void open() { opened[0] = true; }
      public List<DatabaseObject> fetchRows() { return rows; }
    });
    adapter.open();
    assertTrue(opened[0]);
    assertSame(rows, adapter.fetchRows());
  }
}
