package AlmeVio;

/**
 * A condition node of the tree (WHERE, HAVING, join ON). BaseTask extends it.
 */
public abstract class ContentValue extends BaseComponent implements Criteria {
  /** Takes over state from the condition this one replaces. */
  protected void onAttach(ContentValue source) {
  }

  @Override
  protected void onAttach(BaseComponent source) {
    if (source instanceof ContentValue) onAttach((ContentValue) source);
  }
}
