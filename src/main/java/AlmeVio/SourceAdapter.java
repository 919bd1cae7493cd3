package AlmeVio;

/**
 * Adds nothing to BaseAdapter beyond taking a RowSource.
 */
final class SourceAdapter extends BaseAdapter {
    public SourceAdapter(RowSource source) {
        super(source);
    }
}
