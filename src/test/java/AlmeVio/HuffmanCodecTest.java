package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Deflate code building: length limit, Kraft sum, and the run-length coding of the lengths. */
class HuffmanCodecTest {

  @Test
  void skewedFrequenciesGiveLimitedCompleteCodesAndTheirLengthsRoundTrip() throws Exception {
    // Fibonacci frequencies make a tree 23 levels deep; the codes must stay within 15 bits.
    CodeLengthRunEncoder huff = new CodeLengthRunEncoder(40, 15);
    for (int i = 0, a = 1, b = 1; i < 24; i++, b = a + (a = b)) huff.frequencies[i + (i > 10 ? 6 : 0)] = (short) a;
    huff.buildCodes();
    long kraft = 0;
    for (byte len : huff.codeLengths) {
      assertTrue(len >= 0 && len <= 15, "length " + len);
      if (len > 0) kraft += 1L << (15 - len);
    }
    assertEquals(1L << 15, kraft);

    // Run-length code the lengths, write them with a code built for those symbols, read them back.
    huff.forceSingleCode();
    HuffmanCodec2 lengthCode = new HuffmanCodec2(19, 7);
    huff.countSymbols(lengthCode);
    lengthCode.buildCodes();
    List<Integer> out = new ArrayList<>();
    huff.writeTo(new SymbolSink() {
      public void writeCode(int code, int length) {
        for (int s = 0; s < 19; s++)
          if (lengthCode.codeLengths[s] == length && lengthCode.codes[s] == (short) code) out.add(s);
      }
      public void writeBits(int value, int count) {
        assertTrue(value >= 0 && value < 1 << count);
        out.add(-1 - value);
      }
    }, lengthCode);
    List<Integer> lengths = new ArrayList<>();
    for (int i = 0; i < out.size(); i++) {
      int s = out.get(i);
      int n = s < 16 ? 1 : (s == 16 ? 3 : s == 17 ? 3 : 11) - 1 - out.get(++i);
      for (int k = 0; k < n; k++) lengths.add(s == 16 ? lengths.get(lengths.size() - 1) : s < 16 ? s : 0);
    }
    for (int i = 0; i < 40; i++) assertEquals(i < lengths.size() ? lengths.get(i) : 0, huff.codeLengths[i]);
  }
}
