/*
 * A getter and setter pair for a single int value.
 */
package unnamed;

public interface IntValueListener {
   int getValue();

   void setValue(int value);
}
