/*
 * Collects added items into the current group; endGroup stores that group and starts a new one,
 * and both lists are created on first use.
 */
package AlmeVio;

import java.util.Vector;

class GroupCollector implements ItemGroupSink {
  private Vector<Vector> groups;
  private Vector current;

  @Override
  public void addItem(String item) {
    if (current==null) current = new Vector();
    current.add(item);
  }

  @Override
  public void endGroup() {
    if (this.groups==null) 
      this.groups = new Vector<Vector>();
    groups.add(current);
    current = null;
  }

  public Vector<Vector> getGroups() {
    return groups;
  }
}
