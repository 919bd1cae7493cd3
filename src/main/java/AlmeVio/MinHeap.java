package AlmeVio;

/**
 * Binary min-heap of Huffman nodes ordered by weight, filled with a leaf for each symbol of
 * non-zero frequency. Fewer than two such symbols is a trivial tree (code 132).
 */
class MinHeap {
  int size;
  private HuffmanNode[] nodes;

  MinHeap(short[] freq, int count) throws DecodeException {
    nodes = new HuffmanNode[count];
    for (int i = 0; i < count; i++) {
      if (freq[i] != 0) push(new HuffmanNode(i, freq[i]));
    }
    if (size < 2) throw new DecodeException(132, "Trivial heap.");
  }

  void push(HuffmanNode node) {
    int i = size++;
    while (i > 0 && nodes[(i - 1) / 2].weight > node.weight) {
      nodes[i] = nodes[(i - 1) / 2];
      i = (i - 1) / 2;
    }
    nodes[i] = node;
  }

  HuffmanNode pop() {
    HuffmanNode top = nodes[0];
    HuffmanNode last = nodes[--size];
    int i = 0;
    while (2 * i + 1 < size) {
      int child = 2 * i + 1;
      if (child + 1 < size && nodes[child + 1].weight < nodes[child].weight) child++;
      if (nodes[child].weight >= last.weight) break;
      nodes[i] = nodes[child];
      i = child;
    }
    nodes[i] = last;
    return top;
  }
}
