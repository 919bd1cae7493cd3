package AlmeVio;

/**
 * Run-length encodes code lengths into the symbols 0-15 and 16, 17 and 18 with extra bits, in the
 * style of deflate code-length codes.
 */
class CodeLengthRunEncoder extends HuffmanCodec2 {

    byte[] symbols;
    int[] extras;
    int[] codes2;
    int count = 0;

    /**
     * constructs
     *
     * @param symbolCount  number of symbols in alphabet
     * @param maxCodeLength max bit length for codes
     */
    public CodeLengthRunEncoder(int symbolCount, int maxCodeLength) {
        super(symbolCount, maxCodeLength);
        count = 0;
    }

    /**
     * count how many consecutive symbols are present
     * @param symbol symbol to count
     * @param start starting location to count from
     * @param limit max count to return (eg 137 for symbol 0)
     */
    private int countRun(int symbol, int start, int limit) {
        int i;
        for (i = 0; start < codeLengths.length && i < limit; ++i) {
            if (codeLengths[start++] != symbol) return i;
        }
        return i;
    }

    /**
     * run length encode the code lengths into symbols
     */
    public void forceSingleCode() {
        symbols = new byte[codeLengths.length];
        extras = new int[codeLengths.length];
        codes2 = new int[codeLengths.length];
        for (int pos = 0; pos < codeLengths.length;) {
            // first, see if we have a run of zero codelengths (between 3 and 138 long)
            if ((codeLengths[pos] == 0)) {
                // see if we can find more zeros in a run
                int extra = countRun(0, pos + 1, 137) + 1;
                // Trailing zeros are not emitted; if nothing was emitted yet a single 0 is written
                // so the output is never empty.
                if (pos + extra == codeLengths.length) // end of our dataset, special code
                {
                    if (count == 0) {
                        symbols[count++] = 0;
                    }
                    return;
                } else if (extra >= 11) {
                    symbols[count] = 18; // long run of zeros
                    extras[count] = extra - 11;
                    codes2[count++] = 7; // 7 extra bits
                    pos += extra;
                } else if (extra >= 3) {
                    symbols[count] = 17; // run of zeros
                    extras[count] = extra - 3;
                    codes2[count++] = 3; // 3 extra bits
                    pos += extra;
                } else // just 1 or 2
                {
                    symbols[count++] = 0;
                    pos++;
                }
            } else {
                // see if we can find more equal elements
                int extra = countRun(codeLengths[pos], pos + 1, 6) + 1;
                symbols[count++] = codeLengths[pos++];
                // Symbol 16 repeats the previous length 3 to 6 times; 4 equal values give a
                // literal plus 16 with extra 0.
                if (extra >= 4) // useful code
                {
                    extras[count] = (byte)(extra - 4);
                    symbols[count++] = 16; // repeat last
                    codes2[count - 1] = 2; // 2 extra bits
                    pos += extra - 1;
                }
            }
        }
    }

    /**
     * assuming the supplied HuffmanCodec2 (with suitably bit lengths) writes the 'symbols' using it
     *
     * @param sink     SymbolSink to write to
     * @param writeTo HuffmanCodec2 to use for writing
     */
    public void writeTo(SymbolSink sink, HuffmanCodec2 writeTo) {
        writeTo.setSink(sink);

        for (int i = 0; i < count; i++) {
            writeTo.emitSymbol(symbols[i]);
            // Only symbols 16 to 18 carry extra bits.
            if (symbols[i] > 15) {
                sink.writeBits(extras[i], codes2[i]);
            }
        }
    }

    /**
     * Adds one to the frequency of every emitted symbol so a Huffman code can be built for them.
     */
    public void countSymbols(HuffmanCodec2 huff) {
        for (int i = 0; i < count; i++) {
            huff.frequencies[symbols[i]]++;
        }
    }
}
