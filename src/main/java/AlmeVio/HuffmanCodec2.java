/*
 * Builds Huffman codes from symbol frequencies and writes them through a sink. The caller fills
 * frequencies and calls buildCodes, which builds a tree, reads each symbol's depth into
 * codeLengths, caps lengths at maxCodeLength and then assigns canonical codes, stored bit-reversed
 * in codes. If tree building reports error 132, the first symbol with a nonzero frequency is given
 * length 1 instead. setSink must be called before emitSymbol passes a symbol's code and length on.
 */
package AlmeVio;

class HuffmanCodec2 {

  public byte maxCodeLength = 15;

  /**
   * Indexed by symbol; all three arrays are sized to the alphabet size given to the constructor.
   */
  public short[] frequencies;
  public short[] codes;
  public byte[] codeLengths;

  private SymbolSink sink = null;

  private static byte[] REVERSE_NIBBLE = null;

  static {
    // Maps each 4-bit value to its bit reversal. The first four entries put the reversed low two
    // bits into the high two; each later block adds the reversed high two bits (01 gives 2, 10
    // gives 1, 11 gives 3), so index 5 (0101) yields 8 + 2 = 10 (1010).
    REVERSE_NIBBLE = new byte[16];
    REVERSE_NIBBLE[0] = 0;
    REVERSE_NIBBLE[1] = 8;
    REVERSE_NIBBLE[2] = 4;
    REVERSE_NIBBLE[3] = 12;
    for (int i = 0; i < 4; i++) {
      REVERSE_NIBBLE[4 + i] = (byte) ((REVERSE_NIBBLE[i] + 2) & 0xf);
      REVERSE_NIBBLE[8 + i] = (byte) ((REVERSE_NIBBLE[i] + 1) & 0xf);
      REVERSE_NIBBLE[12 + i] = (byte) ((REVERSE_NIBBLE[i] + 3) & 0xf);
    }
  }

  /**
   * Reverses all 16 bits by reversing each nibble and swapping nibble positions, so 0x8000 becomes
   * 0x0001. Expects 0..65535, because the top nibble is used as an index without a mask.
   */
  public static short reverseBits16(int code) throws RuntimeException {
    return (short) ((REVERSE_NIBBLE[code & 0xf] << 12)
            | (REVERSE_NIBBLE[code >> 4 & 0xf] << 8)
            | (REVERSE_NIBBLE[code >> 8 & 0xf] << 4)
            | (REVERSE_NIBBLE[code >> 12] & 0xf));
  }

  public HuffmanCodec2(int maxAlphabetSize, int maxCodeLength) {
    this.maxCodeLength = (byte) maxCodeLength;
    this.frequencies = new short[maxAlphabetSize];
    this.codes = new short[maxAlphabetSize];
    this.codeLengths = new byte[maxAlphabetSize];

    for (int i = 0; i < maxAlphabetSize; i++) {
      this.frequencies[i] = 0;
      this.codes[i] = 0;
      this.codeLengths[i] = 0;
    }
  }

  public void buildCodes() throws DecodeException {
    HuffmanNode root;

    try {
      root = buildTree(this.frequencies);

      root.assignLengths(this.codeLengths, 0);

      short[] lengthCount = countLengths(this.codeLengths);

      assignCodes(this.codeLengths, lengthCount);
    } catch (DecodeException e) {
      // 132: the heap held only a trivial tree
      if (e.getCode() == 132) {
        forceSingleCode();
      } else {
        throw e;
      }
    }
  }

  public void setSink(SymbolSink sink) {
    this.sink = sink;
  }

  public void emitSymbol(int symbol) {
    this.sink.writeCode(this.codes[symbol],
            this.codeLengths[symbol]);
  }

  /**
   * Trims trailing zero-length symbols but keeps at least one: lengths {2,1,0,0} give 2.
   */
  public int codeCount() {
    int numCodes = this.codeLengths.length;
    for (; (this.codeLengths[numCodes - 1] == 0)
            && (numCodes > 1); numCodes--) {
    }
    return numCodes;
  }

  private HuffmanNode buildTree(short[] freq) throws DecodeException {
    HuffmanNode a;
    HuffmanNode b;

    MinHeap heap = new MinHeap(freq, freq.length);

    // Each pass merges two popped nodes under one parent, so the last node left is the root and
    // each leaf's depth becomes its code length.
    while (heap.size > 1) {
      a = heap.pop();
      b = heap.pop();
      heap.push(new HuffmanNode(a, b));
    }
    return heap.pop();
  }

  private void limitLengths(byte[] codeLengths, short[] lengthCount,
          int kraftSum) throws DecodeException {
    int curLength;
    int alreadyLimited;

    curLength = this.maxCodeLength;
    while (true) {
      curLength--;
      // Scans down from the longest allowed length for one that holds codes; each code moved
      // deeper takes 2^(maxCodeLength - curLength) off the overflow.
      if (lengthCount[curLength] == 0) {
        continue;
      }

      // Move codes one level deeper until the overflow is absorbed
      do {
        lengthCount[curLength]--;
        lengthCount[curLength + 1]++;
        kraftSum -= (1 << (this.maxCodeLength - curLength));

        curLength++;
      } while ((kraftSum > 0)
              && (curLength < this.maxCodeLength));

      if (kraftSum <= 0) {
        break;
      }
    }

    // A negative remainder means too much was moved, so half of it is moved back from the longest
    // length to the next shorter one.
    if (kraftSum < 0) {
      lengthCount[this.maxCodeLength] +=
              (short) (kraftSum / 2);
      lengthCount[this.maxCodeLength - 1] -=
              (short) (kraftSum / 2);
    }

    try {
      MinHeap sortHeap = new MinHeap(this.frequencies,
              this.frequencies.length);

      // Hands out the longest lengths first, so the symbols popped earliest from sortHeap get the
      // longest codes, and each length takes as many symbols as its count.
      for (curLength = this.maxCodeLength; curLength >= 1;
              curLength--) {
        for (alreadyLimited = 0; alreadyLimited < lengthCount[curLength];
                alreadyLimited++) {

          HuffmanNode n = sortHeap.pop();
          codeLengths[n.symbol] = (byte) curLength;
        }
      }
    } catch (DecodeException e) {
      // The tree was already built once, so a trivial heap at this point is turned into error 199.
      if (e.getCode() == 132) {
        throw new DecodeException(199,
                "Unexpected trivial heap.");
      }
      throw e;
    }
  }

  private int kraftSum(byte[] lengthCount) throws DecodeException {
    int kraftSum = 0;
    int multiplier = 0;

    // Walks the overflow depths from deepest up, halving the carry at each level. Example with
    // maxCodeLength 15 and two codes at depth 17: level 17 adds 2 and carries 2; level 16 halves
    // it to 1 and adds 1, giving 3.
    for (int n = ((this.maxCodeLength + 100) - 1); n >= (this.maxCodeLength + 1); n--) {
      if ((multiplier % 2) != 0) {
        throw new DecodeException(199,
                "Uneven overflow.");
      }
      multiplier = multiplier / 2;
      kraftSum += multiplier + lengthCount[n];
      multiplier += lengthCount[n];
    }
    return kraftSum;
  }

  private short[] countLengths(byte[] codeLengths) throws DecodeException {
    int i;

    boolean overflow = false;

    // Sized for depths up to maxCodeLength + 99; a deeper symbol would index past it.
    byte[] overflowArray = new byte[this.maxCodeLength + 100];
    for (int j = 0; j < this.maxCodeLength + 100; j++) {
      overflowArray[j] = 0;
    }

    short[] lengthCount = new short[this.maxCodeLength + 1];

    for (int j = 0; j <= this.maxCodeLength; j++) {
      lengthCount[j] = 0;
    }

    for (i = 0; i < codeLengths.length; i++) {
      if (codeLengths[i] <= this.maxCodeLength) {
        lengthCount[codeLengths[i]]++;
      } else {

        // Records the true depth for the overflow sum, then clamps the symbol to maxCodeLength so
        // the counts stay in range.
        overflowArray[codeLengths[i]]++;

        codeLengths[i] = this.maxCodeLength;
        lengthCount[codeLengths[i]]++;
        overflow = true;
      }
    }

    if (overflow) {

      int lengthsKraftSum = kraftSum(overflowArray);
      limitLengths(codeLengths, lengthCount, lengthsKraftSum);
    }
    return lengthCount;
  }

  private void assignCodes(byte[] codeLengths, short[] lengthCount)
          throws DecodeException {
    int code = 0;
    int symbol;

    // Index 0 counts unused symbols, which must take no code space.
    lengthCount[0] = 0;
    int[] nextCode = new int[this.maxCodeLength + 1];

    for (int n = 1; n <= this.maxCodeLength; n++) {
      nextCode[n] = code;
      // Each length claims count << (16 - n) of the 16-bit space; one code of length 1 and two of
      // length 2 give 32768 + 32768 = 65536, the only total accepted.
      code += (lengthCount[n] << (16 - n));
    }

    if (code != 65536) {
      throw new DecodeException(199,
              "Codes do not add up");
    }

    for (symbol = 0; symbol < codeLengths.length; symbol++) {
      if (codeLengths[symbol] != 0) {
        // Within a length, codes go out in symbol order: those two length-2 codes are 0x8000 and
        // 0xC000, stored reversed as 0x0001 and 0x0003.
        this.codes[symbol] = reverseBits16(nextCode[codeLengths[symbol]]);

        nextCode[codeLengths[symbol]] +=
                (1 << (16 - codeLengths[symbol]));

      }
    }
  }

  private void forceSingleCode() {
    int i;
    for (i = 0; (i < this.frequencies.length)
            && (this.frequencies[i] == 0); i++) {
    }

    if (i != this.frequencies.length) {
      this.codeLengths[i] = 1;
    } else {
      this.codeLengths[0] = 1;
    }
  }

}
