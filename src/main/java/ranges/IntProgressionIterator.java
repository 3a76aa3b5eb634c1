/*
 * Yields ints from start toward end by step, ending with end itself. hasMore records whether any
 * value remains, and next holds the value to return. For example, (1, 5, 2) yields 1, 3, 5.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int end;
   private boolean hasMore;
   private int next;

   public IntProgressionIterator(int start, int end, int step) {
      this.step = step;
      this.end = end;
      boolean hasElements;
      if(this.step > 0) {
         hasElements = start <= end;
      } else {
         hasElements = start >= end;
      }

      this.hasMore = hasElements;
      // For an empty progression, next is set to end so that nextInt takes the end branch and
      // throws.
      this.next = this.hasMore?start:end;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Reaching end returns it once and clears hasMore, so the next call throws
      // NoSuchElementException.
      if(value == this.end) {
         if(!this.hasMore) {
            throw new NoSuchElementException();
         }

         this.hasMore = false;
      } else {
         this.next += this.step;
      }

      return value;
   }

   @Override
   public boolean hasNext() {
      return this.hasMore;
   }
}
