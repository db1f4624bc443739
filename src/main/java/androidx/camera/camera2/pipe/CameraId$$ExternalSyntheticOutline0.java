/*
 * The app's shared code outlines, which the optimizer filed under a CameraX name: string
 * concatenation for toString methods and labels, and one step of a data-class hash.
 */
package androidx.camera.camera2.pipe;

public final class CameraId$$ExternalSyntheticOutline0 {
  private CameraId$$ExternalSyntheticOutline0() {}

  /** One hash step: the running result plus the value's hash, times the multiplier. */
  public static int m(final int value, final int result, final int multiplier) {
    return (result + Integer.hashCode(value)) * multiplier;
  }

  /** One hash step for a text field. */
  public static int m(final String field, final int result, final int multiplier) {
    return (result + field.hashCode()) * multiplier;
  }

  /** The prefix followed by the number, e.g. "placeholder-3". */
  public static String m(final int value, final String prefix) {
    return prefix + value;
  }

  public static String m(final String a, final String b, final String c) {
    return a + b + c;
  }

  public static String m(final String a, final String b, final String c, final String d, final String e) {
    return a + b + c + d + e;
  }
}
