package AlmeVio;

/**
 * Points to a cell in a memory block, with a char at offset, the next char at offset+1 and a link
 * from offset+2.
 */
class CellRef {
    private MemoryBlock memory;
    int offset;
    
    public CellRef(MemoryBlock memory, int offset) {
        this.memory = memory;
        this.offset = offset;
    }
    
    public CellRef copy() { return new CellRef(this.memory, this.offset); }
    public short readChar() { return (short)this.memory.readCell(this.offset); }
    public void writeChar(short value) { this.memory.writeCell(this.offset, (char)value); }
    public short readNextChar() { return (short)this.memory.readCell(this.offset + 1); }
    public void writeNextChar(short value) { this.memory.writeCell(this.offset + 1, (char)value); }
    /**
     * The sum is cast back to short, so it wraps on overflow.
     */
    public void addToNextChar(short delta) { this.writeNextChar((short)(this.readNextChar() + delta)); }
    
    public CellLink getLink() {
        int address = (int)this.memory.readLink(this.offset + 2);
        // Address 0 means no link, so this returns null.
        return (address == 0?null : new CellLink(this.memory, address));
    }
    
    public void setLink(CellLink link) {
        // A null link is written as address 0.
        long address = link == null? 0L : link.getAddress();
        this.memory.writeLink(this.offset + 2, address);
    }
    
    public CellView getView() { return new CellView(this.memory, this.offset); }
}
