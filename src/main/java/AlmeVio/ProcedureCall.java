package AlmeVio;

/** A call of a stored procedure as a select item: its name, arguments and alias. */
class ProcedureCall extends TableReference {
    private final ColumnList arguments;

    ProcedureCall(String name, String alias, ColumnList arguments) {
        super(name, alias);
        this.arguments = arguments;
    }

    ColumnList getArguments() {
        return arguments;
    }

    String getLabel() {
        return getAlias() != null ? getAlias() : getTableName();
    }

    public boolean matchesName(String name) {
        return PlatformUtils.equalsIgnoreCase(name, getTableName()) || PlatformUtils.equalsIgnoreCase(name, getAlias());
    }
}
