package AlmeVio;

/**
 * 
 * @param <R> the type of result payload
 * @param <P> the type of invoker parameter
 */
public interface ParamInvoker<R, P> {

  /**
   * Runs the job with the given parameter.
   * @param job the job request
   * @return the result
   */
  R invoke(BulkBatch job, P param)
          throws Exception;
}
