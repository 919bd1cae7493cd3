package AlmeVio;

/**
 * The log of an AbstractConnection in its log file, for levels up to its verbosity; format 0 is
 * the one layout LogWriter writes.
 */
public class FileLogWriter extends LogWriter {

  public FileLogWriter(String file, int verbosity, int format) {
    super(file, verbosity);
  }
}
