package AlmeVio;

/**
 * Another name for EvaluationContext, the one AbstractFunction.evaluate is first called with.
 */
public interface EvalContext extends EvaluationContext {
}
