package AlmeVio;

/**
 * What evaluates an expression (the local engine's evaluator) as a function sees it while it
 * computes its value.
 */
public interface EvaluationContext {
}
