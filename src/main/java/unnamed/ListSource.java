/*
 * Base for item lists tied to a BitmapTaskHost; subclasses supply items().
 */
package unnamed;

import java.util.ArrayList;

public abstract class ListSource {
    public final BitmapTaskHost host;

    public ListSource(BitmapTaskHost hostActivity) {
        host = hostActivity;
    }

    public abstract ArrayList items();
}
