/*
 * Public one-letter methods, each passing its arguments unchanged to a RangesBase helper and
 * returning that result. This exposes the helpers through a public class.
 */
package ranges;

import kotlin.ranges.IntProgression;

public final class RangesKt extends RangesBase {
   public static int a(int a, int b) {
      return RangesBase.maxInt(a, b);
   }

   public static long b(long a, long b) {
      return RangesBase.maxLong(a, b);
   }

   public static int c(int a, int b) {
      return RangesBase.minInt(a, b);
   }

   public static long d(long a, long b) {
      return RangesBase.minLong(a, b);
   }

   /**
    * Throws the same IllegalArgumentException as coerceInInt when minimumValue exceeds
    * maximumValue.
    */
   public static int e(int value, int minimumValue, int maximumValue) {
      return RangesBase.coerceInInt(value, minimumValue, maximumValue);
   }

   /**
    * For example, f(5, 2) yields 5, 4, 3, 2.
    */
   public static IntProgression f(int value, int to) {
      return RangesBase.rangeDownTo(value, to);
   }
}
