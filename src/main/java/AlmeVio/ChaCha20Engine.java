/*
 * Produces a ChaCha keystream and XORs it into data. setupState lays out the 16-word state from
 * four constant words, a 32-byte key, the counter and the nonce. chachaCore turns that state into
 * a 64-byte keystream block. processBytes XORs the data in place, making a new block each time the
 * position reaches a 64-byte boundary and then advancing state word 12. The caller owns the state,
 * scratch and keystream buffers and must call setupState before processBytes.
 */
package AlmeVio;

/**
 * ChaCha stream cipher core.
 * <p>
 * A 12-byte nonce uses a 32-bit block counter, an 8-byte nonce a 64-bit one.
 */
public class ChaCha20Engine
    extends StreamCipherBase
{
    public static final int ROUNDS = 20;
    public static final int BLOCK_SIZE = 16;
    private static final int[] SIGMA = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

    /**
     * key needs at least 32 bytes. A nonce of any length other than 12 or 8 leaves words 12 to 15
     * as they were.
     */
    static void setupState(int[] x, byte[] key, byte[] iv, long cnt)
    {
        System.arraycopy(SIGMA, 0, x, 0, 4);
        x[4] = readIntLE(key, 0);
        x[5] = readIntLE(key, 4);
        x[6] = readIntLE(key, 8);
        x[7] = readIntLE(key, 12);
        x[8] = readIntLE(key, 16);
        x[9] = readIntLE(key, 20);
        x[10] = readIntLE(key, 24);
        x[11] = readIntLE(key, 28);

        if (iv.length == 12)
        {
            x[12] = (int)cnt;
            x[13] = readIntLE(iv, 0);
            x[14] = readIntLE(iv, 4);
            x[15] = readIntLE(iv, 8);
        }
        else if (iv.length == 8)
        {
            // With an 8-byte nonce the 64-bit counter is split: its high half goes to word 12 and
            // its low half to word 13.
            x[12] = (int)(cnt >>> 32);
            x[13] = (int)cnt;
            x[14] = readIntLE(iv, 0);
            x[15] = readIntLE(iv, 4);
        }
    }

    /**
     * cw is how many bytes of the current keystream block are already used. For example, with
     * cw=60 and 10 data bytes, bytes 0 to 3 use outBuf[60..63], and byte 4 reaches offset 0 and
     * triggers a new block for itself and the rest.
     */
    static void processBytes(byte[] x, int[] inBuf, int[] tmpBuf, byte[] outBuf, int cw)
        throws CryptoException2
    {

        for (int i = 0; i < x.length; i++)
        {
            int xOff = (i + cw) % 64;

            if (xOff == 0)
            {
                chachaCore(ROUNDS, inBuf, tmpBuf, outBuf);
                // The block is made from the current counter, and the counter is then advanced for
                // the next block. A wrap back to 0 throws instead of reusing a counter.
                inBuf[12]++;
                if (inBuf[12] == 0)
                {
                    throw new CryptoException2("The ChaCha counter overflow.");
                }
            }

            x[i] = (byte)(outBuf[xOff] ^ x[i]);
        }
    }

    protected static void chachaCore(int rounds, int[] input, int[] x, byte[] output)
    {
        System.arraycopy(input, 0, x, 0, 16);

        // Each pass does two rounds, a column round and a diagonal round, so 20 rounds take 10
        // passes.
        for (int i = rounds; i > 0; i -= 2)
        {
            // Column quarter-rounds on word groups (0,4,8,12), (1,5,9,13), (2,6,10,14) and
            // (3,7,11,15).
            x[0] += x[4]; x[12] = rotl(x[12] ^ x[0], 16);  
            x[8] += x[12]; x[4] = rotl(x[4] ^ x[8], 12);
            x[0] += x[4];  x[12] = rotl(x[12] ^ x[0], 8); 
            x[8] += x[12]; x[4] = rotl(x[4] ^ x[8], 7);
            x[1] += x[5]; x[13] = rotl(x[13] ^ x[1], 16);  
            x[9] += x[13]; x[5] = rotl(x[5] ^ x[9], 12);
            x[1] += x[5]; x[13] = rotl(x[13] ^ x[1], 8);
            x[9] += x[13]; x[5] = rotl(x[5] ^ x[9], 7);
            x[2] += x[6]; x[14] = rotl(x[14] ^ x[2], 16);
            x[10] += x[14]; x[6] = rotl(x[6] ^ x[10], 12);
            x[2] += x[6]; x[14] = rotl(x[14] ^ x[2], 8); 
            x[10] += x[14]; x[6] = rotl(x[6] ^ x[10], 7);
            x[3] += x[7]; x[15] = rotl(x[15] ^ x[3], 16);
            x[11] += x[15]; x[7] = rotl(x[7] ^ x[11], 12); 
            x[3] += x[7]; x[15] = rotl(x[15] ^ x[3], 8); 
            x[11] += x[15]; x[7] = rotl(x[7] ^ x[11], 7);

            // Diagonal quarter-rounds on word groups (0,5,10,15), (1,6,11,12), (2,7,8,13) and
            // (3,4,9,14).
            x[0] += x[5]; x[15] = rotl(x[15] ^ x[0], 16);
            x[10] += x[15]; x[5] = rotl(x[5] ^ x[10], 12); 
            x[0] += x[5]; x[15] = rotl(x[15] ^ x[0], 8); 
            x[10] += x[15]; x[5] = rotl(x[5] ^ x[10], 7);
            x[1] += x[6]; x[12] = rotl(x[12] ^ x[1], 16); 
            x[11] += x[12]; x[6] = rotl(x[6] ^ x[11], 12); 
            x[1] += x[6]; x[12] = rotl(x[12] ^ x[1], 8); 
            x[11] += x[12]; x[6] = rotl(x[6] ^ x[11], 7);
            x[2] += x[7]; x[13] = rotl(x[13] ^ x[2], 16);
            x[8] += x[13]; x[7] = rotl(x[7] ^ x[8], 12); 
            x[2] += x[7]; x[13] = rotl(x[13] ^ x[2], 8); 
            x[8] += x[13]; x[7] = rotl(x[7] ^ x[8], 7); 
            x[3] += x[4]; x[14] = rotl(x[14] ^ x[3], 16); 
            x[9] += x[14]; x[4] = rotl(x[4] ^ x[9], 12);
            x[3] += x[4]; x[14] = rotl(x[14] ^ x[3], 8); 
            x[9] += x[14]; x[4] = rotl(x[4] ^ x[9], 7);
        }

        // Adds the original input words to the mixed words, then writes the 16 sums as 64
        // little-endian bytes.
        for (int i = 0; i < 16; ++i)
        {
            writeIntLE(x[i] + input[i], output, i*4);
        }
    }

    public static int readIntLE(byte[] buf, int off)
    {
        // Masking each byte drops Java's sign extension. For example, bytes 01 02 03 04 give
        // 0x04030201.
        return buf[off] & 0xff | (buf[off + 1] << 8) & 0xff00 | (buf[off + 2] << 16) & 0xff0000 | (buf[off + 3] << 24) & 0xff000000;
    }

    public static void writeIntLE(int n, byte[] outBuf, int outOff)
    {
        outBuf[outOff++] = (byte)n;
        outBuf[outOff++] = (byte)(n >>> 8);
        outBuf[outOff++] = (byte)(n >>> 16);
        outBuf[outOff++] = (byte)(n >>> 24);
    }

    private static int rotl(int x, int y)
    {
        // Java uses only the low 5 bits of a shift count, so -y acts as 32-y. For example, y=7
        // shifts right by 25.
        return (x << y) | (x >>> -y);
    }
}
