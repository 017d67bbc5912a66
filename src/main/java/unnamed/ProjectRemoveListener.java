/*
 * Removes, on click, the first text history entry whose text equals projectName from the project's
 * list. It then marks the project edited and rebuilds the history list through fillHistory.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ProjectRemoveListener implements View.OnClickListener {
   public final TextTool owner;
   public final String projectName;
   public final EditText nameField;
   public final LinearLayout container;
   public final ScrollView scroller;

   private void remove() {
      TextTool owner = this.owner;
      String name = this.projectName;
      EditText nameField = this.nameField;
      LinearLayout container = this.container;
      ScrollView scroller = this.scroller;
      Project project = owner.context.project;
      // The list is locked for the whole search and removal, and only the first matching entry is
      // removed.
      synchronized (project.textHistoryItems) {
         int index = 0;
         while (true) {
            if (index >= project.textHistoryItems.size()) {
               // Without a match the method returns right away, so onEditFinished and the history
               // refresh are skipped.
               return;
            }
            if (name.equals(((TextItem) project.textHistoryItems.get(index)).text)) {
               project.textHistoryItems.remove(index);
               break;
            }
            index++;
         }
      }

      owner.context.project.onEditFinished(false);
      owner.fillHistory(nameField, container, scroller);
   }

   public ProjectRemoveListener(TextTool owner, String projectName, EditText nameField, LinearLayout container, ScrollView scroller) {
      this.owner = owner;
      this.projectName = projectName;
      this.nameField = nameField;
      this.container = container;
      this.scroller = scroller;
   }

   @Override
   public final void onClick(View view) {
      this.remove();
   }
}
