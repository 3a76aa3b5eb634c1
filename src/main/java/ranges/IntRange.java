/*
 * Closed int range with step 1, built on Kotlin's IntProgression, that adds value equality,
 * hashing, an emptiness test and a first..last text form. It is empty when first exceeds last, as
 * in the EMPTY instance (1, 0).
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
   public static final IntRange.Companion Companion = new IntRange.Companion(null);
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   @Override
   public boolean equals(Object other) {
      if(other instanceof IntRange) {
         // All empty ranges are equal whatever their bounds, so 5..2 equals 1..0. Otherwise both
         // first and last must match.
         if(!this.isEmpty() || !((IntRange)other).isEmpty()) {
            IntProgression that = (IntRange)other;
            if(this.getFirst() != that.getFirst() || this.getLast() != that.getLast()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Empty ranges all hash to -1, matching equals treating them as equal. For example, 2..5
      // hashes to 2*31+5 = 67.
      return this.isEmpty()?-1:this.getFirst() * 31 + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   @Override
   public String toString() {
      return this.getFirst() + ".." + this.getLast();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
