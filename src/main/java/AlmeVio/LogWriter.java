package AlmeVio;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the connection's log: a line per message to the Logfile, for levels up to the
 * connection's Verbosity. A log that cannot be written is given up silently.
 */
public class LogWriter {
    public void log(int level, String category, Exception e) {
        log(level, category, e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    public void logException(int level, String category, Exception e) { log(level, category, e); }

    private final String file;
    private final int verbosity;

    public LogWriter(String file, int verbosity) {
        this.file = file;
        this.verbosity = verbosity;
    }

    public void log(int level, String category, String message) {
        if (level > verbosity) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t"
                + category + "\t" + message + System.lineSeparator();
        synchronized (LogWriter.class) {
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line);
            } catch (IOException e) {
                // no log
            }
        }
    }
}
