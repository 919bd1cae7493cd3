package AlmeVio;

import java.util.List;

/**
 * A call compiled for the local engine: its name and arguments. Its result type is the one its
 * name decides (counts int, AVG double, ...: FunctionCall.resultType), else that of its first
 * argument: a column's, a nested call's or a literal's.
 */
class ProcedureExpression {
    private final String name;
    private final List arguments;

    ProcedureExpression(String name, List arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    ExpressionType getResultType(ColumnTypeSource columns) throws Exception {
        String type = FunctionCall.resultType(name, arguments.isEmpty());
        Object first = type != null ? null : arguments.get(0);
        if (first instanceof FunctionField || first instanceof ProcedureCall) {
            return new ExpressionCompiler().compile((BaseComponent) first).getResultType(columns);
        }
        ColumnInfo column = first instanceof TableReference ? columns.getColumn((TableReference) first) : null;
        if (column != null) {
            return new ExpressionType(column);
        }
        return new ExpressionType(first instanceof ConstantValue ? TypeMapper.getTypeName(((ConstantValue) first).getType())
                : type != null ? type : "string");
    }
}
