package AlmeVio;

/**
 * Picks an index at random, each as often as its weight in the sum of the weights.
 */
class WeightedSelector extends ValueSelector {
   private final int[] weights;

   public WeightedSelector(int[] weights) {
      super(weights.length, true);
      this.weights = weights;
   }

   @Override
   public int next() {
      int sum = 0;
      for (int w : weights) {
         sum += w;
      }
      int r = RANDOM.nextInt(sum);
      int i = 0;
      while (r >= weights[i]) {
         r -= weights[i++];
      }
      return i;
   }
}
