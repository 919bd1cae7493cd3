package AlmeVio;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

/**
 * Reads CSV two ways. Made with a whole text, it splits it at once into rows (the header row
 * first) with the given delimiter; any line break ends a record. Made with an encoding and a listener, it decodes the bytes
 * given to parse, which may end inside a character, and hands the characters on; finish ends the
 * text.
 */
public class CsvParser {
    private CharsetDecoder decoder;
    private CharacterListener listener;
    private ByteBuffer pending = ByteBuffer.allocate(0);
    private Vector<Vector<String>> rows = new Vector<Vector<String>>();
    private boolean header;

    public CsvParser(String text, String delimiter, String lineEnding, boolean header) {
        this.header = header;
        ContentSink sink = new ContentSink(null, delimiter.charAt(0));
        char[] chars = text == null ? new char[0] : text.toCharArray();
        sink.write(chars, 0, chars.length);
        sink.close();
        rows = sink.rows;
    }

    public CsvParser(String encoding, CharacterListener listener) {
        decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.listener = listener;
    }

    public void parse(byte[] data, int offset, int length) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
        in.put(pending).put(data, offset, length).flip();
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.decode(in, out, false);
        pending = in;
        listener.onCharacters(out.array(), 0, out.position());
    }

    /**
     * Ends the text: bytes of an unfinished character are decoded as a replacement, unless the
     * reading was given up (abort), when they are dropped.
     */
    public void finish(boolean abort) throws Exception {
        CharBuffer out = CharBuffer.allocate(pending.remaining() + 2);
        decoder.decode(pending, out, true);
        decoder.flush(out);
        pending = ByteBuffer.allocate(0);
        if (!abort && out.position() > 0) {
            listener.onCharacters(out.array(), 0, out.position());
        }
    }

    /**
     * The rows from the first (0) on, at most count of them (-1: all).
     */
    public Vector getRows(int first, int count) {
        int end = count < 0 ? rows.size() : Math.min(rows.size(), first + count);
        return new Vector(rows.subList(Math.min(first, end), end));
    }

    /**
     * The names of the header row; none when the text has no header.
     */
    public Vector getColumnNames() {
        return header && rows.size() > 0 ? rows.get(0) : new Vector();
    }

    public int getHeaderRowCount() {
        return header ? 1 : 0;
    }
}
