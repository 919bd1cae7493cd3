package AlmeVio;

import java.util.ArrayList;

/**
 * An object a SOQL select reaches by name or alias, with the chain of parent relationship names
 * that leads to it.
 */
public class RelatedObject {
  public String objectName;
  public ArrayList parents;

  public RelatedObject(String objectName, ArrayList parents) {
    this.objectName = objectName;
    this.parents = parents;
  }

  public String toString() {
    return objectName;
  }
}
