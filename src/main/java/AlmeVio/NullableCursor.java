package AlmeVio;

/** A cursor view that stands for a cursor which may be null (BufferCursor.toNullableCursor). */
class NullableCursor extends CursorView { public NullableCursor(CharBuffer buffer, int position) { super(buffer, position); } }
