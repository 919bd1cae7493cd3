package AlmeVio;

/** A function of a select list compiled for the local engine (see ProcedureExpression). */
class FunctionExpression extends ProcedureExpression {
    FunctionExpression(FunctionField function) {
        super(function.getName(), function.getArguments());
    }
}
