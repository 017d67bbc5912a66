/*
 * Orders SortableItem objects by ascending sortKey; elements of any other type throw
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public final class SortKeyComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ((SortableItem)first).sortKey - ((SortableItem)second).sortKey;
   }
}
