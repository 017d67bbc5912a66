/*
 * Static factories that return new framework AccessibilityDelegate and EdgeEffect instances typed
 * as Object, so callers must cast them to use them.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.EdgeEffect;

public abstract class WidgetFactory {
    public static Object createAccessibilityDelegate() {
        return new View.AccessibilityDelegate();
    }

    public static Object createEdgeEffect(Context context) {
        return new EdgeEffect(context);
    }
}
