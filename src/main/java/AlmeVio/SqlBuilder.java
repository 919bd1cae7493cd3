package AlmeVio;

/**
 * Writes the SQL text of CREATE TABLE, INSERT and UPDATE trees for the cache database; their
 * column types are already the cache database's (SchemaUtils).
 */
class SqlBuilder {
    private ParameterStyle style = ParameterStyle.POSITIONAL;

    static SqlBuilder newInstance() {
        return new SqlBuilder();
    }

    /**
     * A builder for a dialect; the statements it writes read the same in each.
     */
    static SqlBuilder forDialect(String dialect) {
        return newInstance();
    }

    void setParameterStyle(ParameterStyle style) {
        this.style = style;
    }

    String build(CreateTableStatement create) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(create.getTable().i()).append(" (");
        for (int i = 0; i < create.getColumns().size(); i++) {
            ColumnDef column = (ColumnDef) create.getColumns().get(i);
            sql.append(i == 0 ? "" : ", ").append(column.name).append(' ').append(column.typeName);
        }
        return sql.append(')').toString();
    }

    String build(InsertStatement insert) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Object item : insert.getColumns()) {
            ColumnRef2 column = (ColumnRef2) item;
            names.append(names.length() == 0 ? "" : ", ").append(column.getColumnName());
            values.append(values.length() == 0 ? "" : ", ").append(value(column.getValue()));
        }
        return "INSERT INTO " + insert.getTable().i() + " (" + names + ") VALUES (" + values + ")";
    }

    /**
     * UPDATE t SET a = x, ...: a WHERE of one comparison is written with it.
     */
    String build(UpdateStatement update) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(update.getTable().i()).append(" SET ");
        for (int i = 0; i < update.getColumns().size(); i++) {
            ColumnRef2 column = (ColumnRef2) update.getColumns().get(i);
            sql.append(i == 0 ? "" : ", ").append(column.getColumnName()).append(" = ").append(value(column.getValue()));
        }
        if (update.getWhere() instanceof ComparisonCriteria) {
            ComparisonCriteria test = (ComparisonCriteria) update.getWhere();
            sql.append(" WHERE ").append(test.getLeftName()).append(' ').append(test.getOperatorSymbol()).append(' ')
                    .append(value((ConstantValue) test.getRight()));
        }
        return sql.toString();
    }

    private String value(ConstantValue value) {
        return value.isParameter() && style == ParameterStyle.POSITIONAL ? "?" : value.toString();
    }
}
