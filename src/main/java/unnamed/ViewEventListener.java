/*
 * Callback that receives a view together with an event kind and id.
 */
package unnamed;

import android.view.View;

public interface ViewEventListener {
    void onViewEvent(int kind, int id, View v);

}
