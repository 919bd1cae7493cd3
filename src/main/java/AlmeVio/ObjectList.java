package AlmeVio;

/**
 * List of column values.
 */
public final class ObjectList extends ColumnList<ColumnValue> {
	// Empty list
	public static ObjectList EMPTY_LIST = new ObjectList();
	
	/**
	 * Creates an empty instance of ObjectList.
	 */
	public ObjectList() {
		super();
	}
	
	/**
	 * Creates an instance of ObjectList with a specific capacity.
	 * @param initialCapacity the initial capacity of the list
	 */
	public ObjectList(int initialCapacity) {
		super(initialCapacity);
	}	
	
	/**
     * Resizes the list so that it can 
     * hold newSize elements.  If growing, the elements will 
     * be padded with nulls.  If shrinking, extras elements will be 
     * removed.
     */	
	public void resize(int newSize) {
		if (size() < newSize) {
			for (int i = size();i < newSize; i++) {
				add(null);
			}
		}
		else if (size() > newSize) {
			for (int i = size() - 1; i >= newSize && i >= 0; i--) {
				remove(size() - 1);
			}
		}
	}
	
	/**
	 * Deep copy: clones each element into the new list.
	 */
	@Override
	public Object clone() {
		ObjectList newList = new ObjectList(size());		
		for (ColumnValue nextItem : this) {
			newList.add((ColumnValue) nextItem.clone());
		}
		return newList;
	}
}
