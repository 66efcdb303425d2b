import java.util.Random;

public final class ModuloRandom extends Random {
  /**
   * Returns the remainder of the absolute value of {@link #nextInt()} divided
   * by <i>max</i>, normally in range 0 (inclusive) to <i>max</i> (exclusive).
   * 
   * @param max
   *          exclusive upper limit, value where any number generated with this
   *          method will not be included
   * @return random integer based on the <i>max</i> value
   */
  public final int nextModulo(final int max) {
    final int absolute = Math.abs(nextInt());
    // Integer division truncates, so absolute 17 with max 5 gives 15, leaving remainder 2; max 0
    // throws ArithmeticException.
    final int rounded = (absolute / max) * max;
    return absolute - rounded;
  }
}
