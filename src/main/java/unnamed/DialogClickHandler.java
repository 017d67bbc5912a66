/*
 * Routes one dialog button click to one of two actions chosen by actionType, casting the four
 * generic slots to different types in each branch. With actionType 0 it reads the slider
 * percentage, shows a JobDialog and starts a background thread running ImageRenderTask on the
 * layer with the backup page. Any other value renames the project through the adapter, using the
 * text field's contents.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int actionType;
    public final Object target;
    public final View view;
    public final Object data;
    public final Object extra;

    public DialogClickHandler(Object target, View view, Object data, Object extra, int actionType) {
        this.actionType = actionType;
        this.target = target;
        this.view = view;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (actionType) {
            // Layer image inversion
            case 0: {
                LayerMenuPopup menu = (LayerMenuPopup) target;
                RangeSlider slider = (RangeSlider) view;
                Layer layer = (Layer) data;
                Page backup = (Page) extra;
                
                // Slider progress becomes a fraction, e.g. 75 becomes 0.75f, before it is handed
                // to the render task.
                final float percent = slider.getProgress() / 100.0f;

                try {
                    // Prepare the job dialog
                    JobDialog job = new JobDialog(R.string.inverse, menu.core.activity);
                    // The job dialog is shown and labelled before the thread starts, and the same
                    // instance is passed to the task.
                    job.show();
                    job.setMessage(layer.getName());

                    // Start a thread which will modify the layer bitmap
                    Thread jobThread = new Thread(new ImageRenderTask(menu, backup, layer, percent, job));
                    jobThread.start();
                } catch (Exception ex) {
                    // A failure while building the dialog or starting the thread is only logged,
                    // and the layer is left untouched.
                    Logger.error(ex);
                }
                break;
            }
            // Project renaming
            default: {
                // These casts assume the caller paired actionType with matching argument types; a
                // mismatch throws ClassCastException here.
                ProjectListAdapter adapter = (ProjectListAdapter) target;
                EditText field = (EditText) view;
                View clickedView = (View) data;
                Project item = (Project) extra;
                
                // An empty field leaves the project name unchanged.
                if (field.getText().length() > 0) {
                    adapter.renameProject(clickedView, item, field.getText().toString());
                }
                break;
            }
        }
    }
}
