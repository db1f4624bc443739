// Stand-in for androidx.collection's IntIntPair, in the form the project's Java calls it: two ints
// packed into one long, the first in the high 32 bits and the second in the low 32 bits.
package androidx.collection;

public final class IntIntPair {
  public final long packedValue;

  public IntIntPair(final long packedValue) {
    this.packedValue = packedValue;
  }

  public static long constructor_impl(final int first, final int second) {
    return ((long) first << 32) | (second & 0xffffffffL);
  }

  public int getFirst() {
    return (int) (packedValue >> 32);
  }

  public int getSecond() {
    return (int) packedValue;
  }
}
