package AlmeVio;

/**
 * Takes items in groups: the items of a group one by one, then the end of that group.
 */
public interface ItemGroupSink {
  void addItem(String item);

  void endGroup();
}
