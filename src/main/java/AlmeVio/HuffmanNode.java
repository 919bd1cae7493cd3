package AlmeVio;

/**
 * A node of a Huffman tree: a leaf holds a symbol, an inner node its two children; weight is the
 * sum of the frequencies below it.
 */
class HuffmanNode {
  int symbol = -1;
  int weight;
  private HuffmanNode left;
  private HuffmanNode right;

  HuffmanNode(int symbol, int weight) {
    this.symbol = symbol;
    this.weight = weight;
  }

  HuffmanNode(HuffmanNode left, HuffmanNode right) {
    this.left = left;
    this.right = right;
    this.weight = left.weight + right.weight;
  }

  /**
   * Writes each leaf's depth into lengths[symbol].
   */
  void assignLengths(byte[] lengths, int depth) {
    if (left == null) {
      lengths[symbol] = (byte) depth;
      return;
    }
    left.assignLengths(lengths, depth + 1);
    right.assignLengths(lengths, depth + 1);
  }
}
