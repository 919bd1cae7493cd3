package AlmeVio;

/**
 * A forward cursor over rows of values read by position (from 0), as a metadata mapper or a batch
 * result reads them.
 */
public interface ResultSetReader2 {
    boolean next() throws Exception;

    Object getObject(int columnIndex) throws Exception;
}
