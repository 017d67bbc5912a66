/*
 * Holds a HashMap and an ArrayList with no methods; both start null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class ItemStore {
   public HashMap index;
   public ArrayList items;
}
