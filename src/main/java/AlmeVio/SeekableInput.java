package AlmeVio;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be repositioned: seek to an index, skip, and mark without a read limit.
 */
public abstract class SeekableInput extends InputStream {

  public abstract void mark() throws IOException;

  public abstract void seek(int index) throws IOException;

  public abstract boolean hasMore() throws IOException;

  public abstract void skip(int howMuch) throws IOException;
}
