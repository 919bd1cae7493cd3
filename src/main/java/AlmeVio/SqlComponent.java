package AlmeVio;

/**
 * A part that hears what the component it works with reports: notifications and progress.
 */
public interface SqlComponent {
  void onNotify(int signal, String message);

  void onProgress(long processed, int completed);
}
