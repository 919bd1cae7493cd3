package AlmeVio;

/** SHOW TABLES (type 33), SHOW COLUMNS FROM t (type 4) and other SHOW statements (type 0). */
public class ShowStatement extends Logger {
  private final int showType;

  ShowStatement(String text, int showType, TableRef table) {
    super(text, table);
    this.showType = showType;
  }

  public int getShowType() {
    return showType;
  }
}
