/*
 * Reads and writes one fixed-layout cell at an offset in a shared CharBuffer. The cell holds a
 * char at the offset, a second char right after it, and a long link starting at offset + 2.
 * getLink and setLink convert between that stored address and a BufferCursor, with 0 meaning no
 * link.
 */
package AlmeVio;

class CellRef {
    private CharBuffer memory;
    int offset;
    
    public CellRef(CharBuffer memory, int offset) {
        this.memory = memory;
        this.offset = offset;
    }
    
    public CellRef copy() { return new CellRef(this.memory, this.offset); }
    public short readChar() { return (short)this.memory.charAt(this.offset); }
    public void writeChar(short value) { this.memory.setCharAt(this.offset, (char)value); }
    public short readNextChar() { return (short)this.memory.charAt(this.offset + 1); }
    public void writeNextChar(short value) { this.memory.setCharAt(this.offset + 1, (char)value); }
    /**
     * The sum is cast back to short, so it wraps in 16 bits: 32767 + 1 gives -32768.
     */
    public void addToNextChar(short delta) { this.writeNextChar((short)(this.readNextChar() + delta)); }
    
    public BufferCursor getLink() {
        int address = (int)this.memory.readLong(this.offset + 2);
        return (address == 0?null : new BufferCursor(this.memory, address));
    }
    
    public void setLink(BufferCursor link) {
        long address = link == null? 0L : link.getPosition();
        this.memory.writeLong(this.offset + 2, address);
    }
    
    public CursorView getView() { return new CursorView(this.memory, this.offset); }
}
