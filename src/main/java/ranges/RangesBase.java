/*
 * Static helpers for int and long maximum and minimum, clamping into a range, and counting down.
 * RangesKt calls them.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesBase {
   /**
    * On a tie the first argument is returned, which for primitives is the same value.
    */
   public static int maxInt(int a, int b) {
      return a >= b?a:b;
   }

   public static long maxLong(long a, long b) {
      return a >= b?a:b;
   }

   public static int minInt(int a, int b) {
      return a <= b?a:b;
   }

   public static long minLong(long a, long b) {
      return a <= b?a:b;
   }

   /**
    * Clamps value into [minimumValue, maximumValue]. For example, (12, 0, 10) gives 10 and (-3, 0,
    * 10) gives 0. A range whose minimum is above its maximum throws IllegalArgumentException.
    */
   public static int coerceInInt(int value, int minimumValue, int maximumValue) {
      if(minimumValue > maximumValue) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
      } else {
         return value < minimumValue?minimumValue:(value > maximumValue?maximumValue:value);
      }
   }

   /**
    * Step -1 gives value, value-1, ... down to to. For example, (5, 2) yields 5, 4, 3, 2, and the
    * progression is empty when to exceeds value.
    */
   public static IntProgression rangeDownTo(int value, int to) {
      return IntProgression.Companion.fromClosedRange(value, to, -1);
   }
}
