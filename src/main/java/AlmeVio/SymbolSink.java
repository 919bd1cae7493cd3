package AlmeVio;

/**
 * Receives the bits of a Huffman-coded stream: codes are bit-reversed, so both calls write the
 * lowest bit first.
 */
interface SymbolSink {
  void writeCode(int code, int length);

  void writeBits(int value, int count);
}
