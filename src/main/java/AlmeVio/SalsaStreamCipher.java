/*
 * Keystream cipher with 64-byte blocks whose state is set up by ChaCha20Engine from the key, IV
 * and starting offset. It is marked bypassed, done and flushed from the start.
 */
package AlmeVio;

/**
 * Stream cipher that produces its keystream in blocks of 64 bytes.
 */
class SalsaStreamCipher extends KeystreamCipher
{
   private int[] state = new int[16], workState = new int[16];
   private byte[] keyBlock = new byte[64];
   private int offset = 0;

   SalsaStreamCipher(byte[] key, byte[] iv, int mode, int stride, long offset) {
      super(iv, 64, 64, mode, stride);
      ChaCha20Engine.setupState(state, key, iv, offset);
      bypassed = true;
      done = true;
      flushed = true;
   }

   @Override
   protected void generateBlock() throws Exception
   {
      ChaCha20Engine.processBytes(workBuffer, state, workState, keyBlock, offset);
      offset += workBuffer.length;
      // Keeps offset inside one 64-byte block; for example, 0 plus 64 wraps back to 0.
      offset %= 64;
   }
}
