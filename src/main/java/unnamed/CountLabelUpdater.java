/*
 * Writes the number of listed projects into one of the open-project screen's tab labels. switchId
 * 0 updates the save tab and any other value the autosave tab. A list of 3 items gives the tab's
 * text followed by " (3)".
 */
package unnamed;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.util.ArrayList;

public final class CountLabelUpdater {
    public final int switchId;
    public final ProjectPagerAdapter projectList;

    public CountLabelUpdater(ProjectPagerAdapter projectList, int i) {
        this.switchId = i;
        this.projectList = projectList;
    }

    public final void updateCount(ArrayList arrayList) {
        switch (this.switchId) {
            case 0:
                OpenProjectActivity activity = this.projectList.activity;
                activity.saveTabLabel.setText(activity.getText(R.string.openSave) + " (" + arrayList.size() + ")");
                return;

            default:
                OpenProjectActivity activity2 = this.projectList.activity;
                activity2.autosaveTabLabel.setText(activity2.getText(R.string.openAutosave) + " (" + arrayList.size() + ")");
                return;
        }
    }
}
