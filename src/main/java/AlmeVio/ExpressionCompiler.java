package AlmeVio;

/** Compiles the calls of a select list into expressions of the local engine. */
class ExpressionCompiler {
    ProcedureExpression compile(ProcedureCall procedure) {
        return new ProcedureExpression(procedure.getTableName(), procedure.getArguments());
    }

    /** A function call; a procedure call given as a plain item is compiled as one. */
    ProcedureExpression compile(BaseComponent function) {
        return function instanceof ProcedureCall ? compile((ProcedureCall) function) : new FunctionExpression((FunctionField) function);
    }
}
