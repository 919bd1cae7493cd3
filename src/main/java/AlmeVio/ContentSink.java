package AlmeVio;

import java.util.Vector;

/**
 * Splits CSV text written to it in pieces into fields and records for a listener. Fields are
 * separated by the delimiter and records by CR, LF or CRLF; a quoted field may hold delimiters,
 * line breaks and doubled quotes. Made without a listener, it keeps the records as rows.
 */
public class ContentSink {
    private final CsvRowListener listener;
    private final char delimiter;
    final Vector<Vector<String>> rows = new Vector<Vector<String>>();
    private Vector<String> row = new Vector<String>();
    private final StringBuilder field = new StringBuilder();
    private boolean quoted;
    private boolean quote;
    private boolean started;
    private boolean afterCr;

    public ContentSink(CsvRowListener listener) {
        this(listener, ',');
    }

    ContentSink(CsvRowListener listener, char delimiter) {
        this.listener = listener;
        this.delimiter = delimiter;
    }

    public void write(char[] chars, int start, int length) {
        for (int i = start; i < start + length; i++) {
            char c = chars[i];
            boolean cr = afterCr;
            afterCr = false;
            if (quoted && !quote) {
                if (c == '"') {
                    quote = true;
                } else {
                    field.append(c);
                }
                continue;
            }
            if (quote && c == '"') {
                field.append(c);
                quote = false;
                continue;
            }
            quoted = quote = false;
            if (c == '"' && field.length() == 0) {
                quoted = started = true;
            } else if (c == delimiter) {
                field();
                started = true;
            } else if (c == '\r' || c == '\n') {
                if (!(c == '\n' && cr)) {
                    record();
                }
                afterCr = c == '\r';
            } else {
                field.append(c);
                started = true;
            }
        }
    }

    /**
     * Ends the text: a last record without a line break is handed on.
     */
    public void close() {
        if (started || field.length() > 0) {
            record();
        }
    }

    /**
     * Drops what is held of an unfinished record, before another text is written.
     */
    public void reset() {
        field.setLength(0);
        quoted = quote = started = afterCr = false;
    }

    private void field() {
        if (listener != null) {
            listener.onField(field.toString());
        } else {
            row.add(field.toString());
        }
        field.setLength(0);
        quoted = quote = false;
    }

    private void record() {
        field();
        if (listener != null) {
            listener.onRecordEnd();
        } else {
            rows.add(row);
            row = new Vector<String>();
        }
        started = false;
    }
}
