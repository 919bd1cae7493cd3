package AlmeVio;

import java.util.Random;

/**
 * Picks the index of one of a list's items: in turn from the first, or at random.
 */
class ValueSelector {
   protected static final Random RANDOM = new Random();
   private final int size;
   private final boolean random;
   private int next;

   public ValueSelector(int size, boolean random) {
      this.size = size;
      this.random = random;
   }

   public int next() {
      return random ? RANDOM.nextInt(size) : next++ % size;
   }
}
