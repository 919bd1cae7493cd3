package AlmeVio;

/**
 * Adds nothing to BaseAdapter beyond taking a Source.
 */
final class SourceAdapter extends BaseAdapter {
    public SourceAdapter(Source source) {
        super(source);
    }
}
