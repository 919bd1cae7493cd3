package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * A step that runs a SELECT on the rows handed to it (input): optimize rewrites the statement,
 * execute readies it, createResult gives its rows and processResult hands them on (output). The
 * rows are kept (cachedResult) under the signature of the statement they were read for, so a
 * later run of the same statement reads them again; a statement that can match no row (mode 2)
 * gives none. The step heads its chain of steps (next).
 */
abstract class SelectStepBase extends StepBase implements QueryStep {
  protected SelectStatement statement;
  /** The connection's settings: no rewrite when it passes SQL through as it is. */
  protected ConnectionConfig optimizer;
  protected ExecutionContext context;
  /** The table the select list reads. */
  protected TableRef selectList;
  protected CacheEntry cachedResult;
  /** The key of cachedResult, and the signature of the statement this run is for. */
  protected String cachedKey;
  protected String key;
  /** 2: the statement can match no row. */
  protected int mode;
  protected AsteriskExpander asteriskExpander = new AsteriskExpander();
  protected QueryStep next;

  /** Rewrites the statement, refuses it when it can't run, else hands on its rows. */
  @Override
  protected void prepare() throws Exception {
    optimize();
    if (!canExecute()) {
      throw new ApiException("SQL", "The query can't be run: " + statement.getText());
    }
    execute();
    output = processResult(createResult());
  }

  protected void execute() throws Exception {
    key = statement.getSignature();
  }

  /** Folds the constant terms of WHERE and HAVING (ConditionSimplifier); true when they changed. */
  public boolean optimize() throws Exception {
    if (optimizer.isRewriteDisabled()) {
      return false;
    }
    SelectStatement simplified = new ConditionSimplifier().rewrite(statement);
    if (simplified.getWhere() == statement.getWhere() && simplified.getHaving() == statement.getHaving()) {
      return false;
    }
    replaceStatement(simplified);
    return true;
  }

  public abstract boolean canExecute();

  protected abstract ResultSetReader2 createResult() throws Exception;

  /** The rows, none when the statement can match no row. */
  protected ResultSetReader2 processResult(ResultSetReader2 reader) throws Exception {
    return mode == 2 ? new ListResultReader(new Vector()) : reader;
  }

  /** The step heads its chain. */
  protected QueryStep getRootStep() {
    return this;
  }

  @Override
  public QueryStep getNext() {
    return next;
  }

  /** The LIMIT of the statement, -1 when it has none. */
  protected int getLimit() {
    return statement.getLimit();
  }

  /** Takes the table the statement's select list reads. */
  protected void resolve(SelectStatement statement) {
    selectList = statement.getTable();
  }

  protected void replaceStatement(SelectStatement statement) {
    this.statement = statement;
  }

  /** Drops the kept rows, so the next run reads them again. */
  protected void refresh() {
    cachedResult = null;
    cachedKey = null;
  }

  /**
   * The rows the root step was handed, each the values of the statement's select list, kept under
   * the statement's signature.
   */
  protected CacheEntry buildResult(QueryStep step, SelectStatement statement) throws Exception {
    ResultSetReader2 reader = ((StepBase) step).input;
    Vector<List> rows = new Vector<List>();
    while (reader.next()) {
      Vector<Object> row = new Vector<Object>();
      for (int i = 0; i < statement.getColumns().size(); i++) {
        row.add(reader.getObject(i));
      }
      rows.add(row);
    }
    CacheEntry entry = new CacheEntry(CryptoUtil.digest("SHA-256", statement.getText()), rows, 0);
    cachedKey = entry.getKey();
    return entry;
  }

  @Override
  public ResultSetReader2 fetch(Object result, Object key, int rowCount) throws Exception {
    CacheEntry entry = (CacheEntry) result;
    if (!entry.getKey().equals(key)) {
      throw new ApiException("SQL", "The rows were read for another statement.");
    }
    List rows = (List) entry.getValue();
    return new ListResultReader(rowCount < 0 || rowCount >= rows.size() ? rows : rows.subList(0, rowCount));
  }
}
