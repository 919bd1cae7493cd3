/*
 * Shared base for block ciphers. process checks array bounds and, for most modes, trims the input
 * to whole blocks. dispatch then routes the bytes by the mode number to the block routines the
 * subclass supplies. Mode 5 goes through processBuffered, which holds back a tail of up to two
 * blocks in pending between calls. setEncrypting picks between the two routines used for modes 3
 * and 4. When bypassed is set, process skips the mode routing and hands every byte to
 * processBypass.
 */
package AlmeVio;

/**
 * Base for ciphers that work on blocks of a fixed size and hand the
 * actual block work to the subclasses.
 */
abstract class AbstractBufferedCipher implements CipherEngine {
  protected boolean done = false;
  protected boolean flushed = false;
  protected int blockSize = 0;
  protected int outputSize = 0;
  protected byte[] workBuffer = null;
  protected byte[] initialVector = null;
  /**
   * With the default 2, dispatch calls encryptCbc. 1 selects encryptEcb, 3 and 4 depend on
   * encrypting, and 5 goes through processBuffered. Any other value writes nothing but still
   * reports length as processed.
   */
  protected int mode = 2;
  protected int stride = 1;
  protected boolean bypassed = false;
  /**
   * Tail kept back by processBuffered, sized to two blocks by the constructor; pendingLength never
   * exceeds that size.
   */
  protected byte[] pending = null;
  protected int pendingLength = 0;
  protected boolean encrypting = true;

   protected AbstractBufferedCipher(byte[] iv, int block, int output, int mob, int wantsMoe) {
      this.blockSize = block;
      this.outputSize = output;
      this.mode = mob;
      this.stride = wantsMoe;

      if (iv != null) {
         // The IV array is cloned, so the caller changing its own array afterwards does not alter
         // the stored IV.
         initialVector = (byte[]) iv.clone();
      } else {
         initialVector = null;
      }

      workBuffer = new byte[blockSize];
      // Two blocks is the most processBuffered ever leaves pending, so this array never overflows.
      pending = new byte[blockSize * 2];
      pendingLength = 0;
      encrypting = true;
   }


   @Override
   public boolean isDone() {
      return done;
   }


   @Override
   public boolean isFlushed() {
      return flushed;
   }


   @Override
   public int getBlockSize() {
      return blockSize;
   }


   @Override
   public int getOutputSize() {
      return outputSize;
   }



   public void setEncrypting(boolean zum) {
      encrypting = zum;
   }



   @Override
   public int process(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
      if (offset + length > source.length) {
         throw new Exception("Input offset and length combination goes beyond bounds of array.");
      }

      // Output is checked against the input length because the block routines write as many bytes
      // as they read.
      if (targetOffset + length > destination.length) {
         throw new Exception("Output offset and length combination goes beyond bounds of array.");
      }

      int bytesInBuf = length;

      if (bypassed) {
         // In bypass mode the full length is reported as processed, with no rounding to blocks.
         processBypass(source, offset, length, destination, targetOffset);
      } else {
         // Erwirke das alle Nachrichten ein Vielfaches der Blockgrösse sind.
         if ((mode != 4) && (mode != 3)) {
            // Rounds down to whole blocks. For example, blockSize 16 and length 40 give 32, and
            // the last 8 bytes are neither processed nor counted. Modes 3 and 4 take any length.
            bytesInBuf = (length / blockSize) * blockSize;
         }

         // The caller gets the count from dispatch, which for mode 5 can be smaller than the bytes
         // handed in.
         return dispatch(source, offset, bytesInBuf, destination, targetOffset);
      }

      return bytesInBuf;
   }

   public int dispatch(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
      if (mode == 2) {
         encryptCbc(source, offset, length, destination, targetOffset);

      } else if (mode == 1) {
         encryptEcb(source, offset, length, destination, targetOffset);

      } else if (mode == 3) {
         if (encrypting) {
            encryptCfb(source, offset, length, destination, targetOffset);
         } else {
            encryptOfb(source, offset, length, destination, targetOffset);
         }
      } else if (mode == 4) {
         if (encrypting) {
            decryptCbc(source, offset, length, destination, targetOffset);
         } else {
            decryptEcb(source, offset, length, destination, targetOffset);
         }
      } else if (mode == 5) {
         return processBuffered(source, offset, length, destination, targetOffset);
      }
      return length;
   }

   // Keeps up to two blocks pending and processes only the whole blocks before them.
   protected int processBuffered(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
      int bytesInBuf = 0;

      // Adds whole blocks until at most two blocks remain. For example, blockSize 16, 10 pending
      // and 30 new bytes make 40; one pass gives 16 to process and keeps 24.
      while (((pendingLength + length) - bytesInBuf) > (2 * blockSize)) {
         bytesInBuf += blockSize;
      }

      if (bytesInBuf > 0) {
         // Joins the old tail and the new input so the whole blocks can be taken from the front.
         byte[] temp = new byte[pendingLength + length];
         System.arraycopy(pending, 0, temp, 0, pendingLength);
         System.arraycopy(source, offset, temp, pendingLength, length);

         encryptEcb(temp, 0, bytesInBuf, destination, targetOffset);

         pendingLength = temp.length - bytesInBuf;
         // Moves the unprocessed rest, which is at most two blocks, to the start of pending for
         // the next call.
         System.arraycopy(temp, bytesInBuf, pending, 0, pendingLength);
      } else {
         // Reached only when pending plus input is at most two blocks, so the append fits.
         System.arraycopy(source, offset, pending, pendingLength, length);
         pendingLength += length;
      }
      return bytesInBuf;
   }

   @Override
   public abstract byte[] transform(byte[] source, int offset, int length) throws Exception;

   protected abstract void encryptCbc(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract void encryptEcb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract void encryptCfb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract void encryptOfb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;


   protected abstract void decryptCbc(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract void decryptEcb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract void processBypass(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

   protected abstract byte[] doFinal(byte[] source, int offset, int length) throws Exception;
}
