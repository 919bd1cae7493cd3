package AlmeVio;

import java.util.HashMap;

/**
 * A row that may carry a header map (column name to position) for the rows of its result. The
 * rows of the engine carry none.
 */
public interface HeaderMappedRow {
    default boolean hasHeaderMap() {
        return false;
    }

    default HashMap getHeaderMap() {
        return null;
    }
}
