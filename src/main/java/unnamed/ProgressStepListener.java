/*
 * Moves a RangeSlider by one step when a view is clicked. Modes 0, 2 and 4 move it down; 1, 3 and
 * any other value move it up. For example, mode 2 on a slider at 5 sets it to 4.
 */
package unnamed;

import android.view.View;

public final class ProgressStepListener implements View.OnClickListener {
    public final int mode;
    public final RangeSlider slider;

    public ProgressStepListener(RangeSlider rangeSeekBar, int mode) {
        this.mode = mode;
        slider = rangeSeekBar;
    }

    @Override
    public final void onClick(View view) {
        int progress;
        // The new value goes to setProgress without clamping, so keeping it inside the slider's
        // range is up to setProgress.
        int selectedMode = mode;
        RangeSlider rangeSeekBar = slider;
        switch (selectedMode) {
            case 0:
                progress = rangeSeekBar.getProgress() - 1;
                break;
            case 1:
                progress = rangeSeekBar.getProgress() + 1;
                break;
            case 2:
                progress = rangeSeekBar.getProgress() - 1;
                break;
            case 3:
                progress = rangeSeekBar.getProgress() + 1;
                break;
            case 4:
                progress = rangeSeekBar.getProgress() - 1;
                break;
            default:
                progress = rangeSeekBar.getProgress() + 1;
                break;
        }
        rangeSeekBar.setProgress(progress);
    }
}
