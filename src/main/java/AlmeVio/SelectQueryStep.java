package AlmeVio;

import java.util.Hashtable;

/**
 * SELECT query step.
 */
class SelectQueryStep extends SelectStepBase {
    /**
     * Execute step to prepare query and data source.
     * @throws Exception if execute error.
     */
    @Override
    protected void execute() throws Exception {
        // The parent step runs first, so the statement, optimizer and context it prepares are in
        // place before any formatting or binding below.
        super.execute();
        // Binding happens only when the optimizer is enabled and the statement has at least one of
        // FROM, GROUP BY, HAVING, ORDER BY, OFFSET or LIMIT; otherwise the statement is left as it
        // is.
        if (!optimizer.isRewriteDisabled()
                && (statement.getFrom() != null || !statement.getGroupBy().isEmpty() || statement.getHaving() != null
                        || !statement.getOrderBy().isEmpty() || statement.getOffset() >= 0 || statement.getLimit() >= 0
                        )) {
            statement = new LocaleValueFormatter(context).rewrite(statement);
            QueryStep step = getRootStep();
            Hashtable hashtable = new Hashtable();
            // The loop stops at the first step that is a ColumnResolver and collects columns only
            // once; other steps are skipped over.
            while (step != null) {
                if (!(step instanceof ColumnResolver)) {
                    step = step.getNext();
                    continue;
                }
                // A failure while resolving columns is swallowed, so binding still runs with
                // whatever entries were collected, possibly none.
                try {
                    ColumnResolver resolver = new ColumnResolver(context, null);
                    // get source columns
                    ColumnList columnList = ColumnListFactory.columnsFor(statement.getSource());
                    if (columnList != null) {
                        for (Object o : columnList) {
                            TableRef tableRef = (TableRef) o;
                            ColumnInfo[] columnInfo = resolver.resolveColumns(tableRef.getSchema(), tableRef.getAlias(), tableRef.getName());
                            if (columnInfo != null) {
                                // Entries are keyed by table name, so a later reference with the
                                // same name replaces an earlier one.
                                hashtable.put(tableRef.getName(), new FieldTable(columnInfo));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // ignore here
                }
                break;
            }
            // bind column to fields
            new TableBinder(hashtable).bind(statement);
        }
    }

    /**
     * Process query result after execution step.
     * @param reader original result.
     * @return generated result.
     * @throws Exception if process error.
     */
    @Override
    protected ResultSetReader2 processResult(ResultSetReader2 reader) throws Exception {
        ResultSetReader2 result = super.processResult(reader);
        // The processed result is stored under the select list and statement so later runs can
        // reuse it.
        context.getCache().store(selectList, statement, result);
        return result;
    }

    /**
     * Create and get result after execute.
     * @return created result.
     * @throws Exception if result error.
     */
    @Override
    protected ResultSetReader2 createResult() throws Exception {
        int rowCount = getLimit();
        QueryStep step = getRootStep();
        // The result is rebuilt when nothing is cached, when no key is set, or when the cached
        // key no longer matches the statement signature.
        if (cachedResult == null
                || cachedKey == null
                || !PlatformUtils.isSameValue(cachedResult.getKey(), statement.getSignature())
                ) {
            cachedResult = buildResult(step, statement);
        }
        // The fetch is bounded by the limit read before the cache check.
        return step.fetch(cachedResult, key, rowCount);
    }

    /**
     * Optimize query.
     * @return true if the statement changed.
     * @throws Exception if optimize error.
     */
    @Override
    public boolean optimize() throws Exception {
        boolean result = false;
        // resolve source
        if (statement.getFrom() != null) {
            // The return value is ignored; the call is made only for its resolving effect on the
            // FROM source.
            ColumnListFactory.columnsFor(statement.getFrom());
        }
        // The source is captured before any rewrite so an identity comparison later can tell
        // whether it was replaced.
        FieldSource source = statement.getSource();
        resolve(statement);
        if (!optimizer.isRewriteDisabled()
                && context.getBoolean(ConnectorOption.ExpandAsteriskColumn, false)
                && selectList != null && !PlatformUtils.isEmpty(selectList.getName())) {
            SelectStatement generated = asteriskExpander.expandAsterisk(statement, this);
            if (!generated.equals(statement)) {
                result = true;
                replaceStatement(generated);
            }
        }
        // mark as no data if criteria is always false
        if (context.getBoolean(ConnectorOption.AllowEvaluateCriteria, true)
                && statement.getFrom() != null
                && (statement.getFrom().getCondition() != null && statement.getFrom().getCondition().isConstant())) {
            ValueNode criteria = statement.getFrom().getCondition().evaluate();
            if (criteria.getValueType() == ValueType.BOOLEAN && !criteria.asBoolean(true)) {
                // A boolean criteria that is not true means no rows can match, so the step is
                // switched to mode 2.
                mode = 2;
            }
            else if (criteria.asBoolean(false)) {
                // remove true criteria
                QueryBuilder builder = QueryBuilder.create();
                // The rebuilt statement keeps the FROM source but drops the always-true criteria.
                builder.setSource((FieldSource) statement.getFrom());
                builder.setCriteria((Criteria) null);
                replaceStatement(builder.build());
                result = true;
            }
        }
        // A FROM source asking for zero rows (LIMIT 0) also switches to mode 2.
        if (statement.getFrom() != null && statement.getFrom().getLimit() == 0) {
            mode = 2;
        }
        // refresh if source changed
        if (source != statement.getSource()) {
            result = true;
            refresh();
        }
        // The parent optimization always runs, and its change flag is combined with this one.
        result |= super.optimize();
        return result;
    }

    /**
     * Check query can be executed.
     * @return true if query can be executed.
     */
    @Override
    public boolean canExecute() {
        boolean supportNoTable = context.getBoolean(ConnectorOption.SupportNoTableQuery, false);
        // Unless no-table queries are allowed, a FROM with an empty name blocks execution while
        // the optimizer is enabled.
        if (!optimizer.isRewriteDisabled() && !supportNoTable
                && statement.getFrom() != null && statement.getFrom().getName().equals("")) {
            return false;
        }
        return true;
    }
}
