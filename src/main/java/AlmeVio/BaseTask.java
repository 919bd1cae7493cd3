/*
 * Abstract task base whose attach step does nothing; subclasses must supply handle, isReady and
 * run.
 */
package AlmeVio;

public abstract class BaseTask extends ContentValue implements TaskHandler {
  @Override
  protected void onAttach(ContentValue source) {}

  @Override
  public abstract void handle(TaskContext context) throws Exception;

  public abstract boolean isReady();

  public abstract void run() throws Exception;
}
