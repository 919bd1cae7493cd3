package AlmeVio;

/** A ByteBuf written to (TypedBlock). */
class DataWriter extends ByteBuf {}
