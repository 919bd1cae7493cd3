package AlmeVio;

/** A tree node that a TaskContext can visit. */
public interface TaskHandler {
  void handle(TaskContext context) throws Exception;
}
