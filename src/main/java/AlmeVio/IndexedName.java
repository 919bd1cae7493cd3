/*
 * Immutable pairing of a name with an integer index, both set at construction.
 */
package AlmeVio;

 class IndexedName {
    private String name;
    private int index;
    
    public IndexedName(int index, String name) {
      this.index=index;
      this.name=name;
    }

    public int getIndex() {
      return index;
    }

    public String getName() {
     return name;
    }

  }
