/*
 * Applies one fixed UI change to a GenerateSpeedpaintActivity each time it runs, so the same
 * instance can be posted again and again. run switches once on caseId. Codes 0 to 12 each write a
 * single property of one view. Any other code calls finishGeneration on the activity. Code 12
 * reads activity.outputFile, so the file has to be assigned before that code is posted.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;

import java.io.File;

/**
 * Small UI update for GenerateSpeedpaintActivity chosen by caseId; it touches views, so it must
 * run on the UI thread. Codes: 0 enable stop, 1 disable stop, 2 enable start, 3 enable resolution,
 * 4 reset progress, 5 disable start, 6 disable resolution, 7 disable save, 8 disable share, 9 clear
 * file name, 10 enable save, 11 enable share, 12 show video file name. Any other value finishes
 * generation.
 */
public final class ActivityUiRunnable implements Runnable {

    /**
     * Chooses the branch in run. It is fixed at construction, so an instance always repeats the
     * same update.
     */
    public final int caseId;
    /**
     * Target whose views are changed. The runnable keeps a strong reference to it for as long as
     * it waits in a queue.
     */
    public final GenerateSpeedpaintActivity activity;

    /**
     * The activity comes first here, while the fields declare the code first; callers pass
     * (activity, code).
     */
    public ActivityUiRunnable(GenerateSpeedpaintActivity activity, int c) { this.caseId = c; this.activity = activity; }

    @Override
    public final void run() {
        // Only 0 to 12 are matched. A negative or out-of-range code falls through to default and
        // ends the generation instead of failing.
        switch (caseId) {
                case 0: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    // The enable and disable codes come in pairs: stop 0/1, start 2/5, resolution
                    // 3/6, save 10/7, share 11/8.
                    genActivity.stopButton.setEnabled(true);
                    break;
            } case 1: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.stopButton.setEnabled(false);
                    break;
            } case 2: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.startButton.setEnabled(true);
                    break;
            } case 3: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.resolutionButton.setEnabled(true);
                    break;
            } case 4: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    // This puts the slider back to the start of the 0 to 100 percentage scale that
                    // SpeedpaintTask's progress branch fills in later.
                    genActivity.progressSlider.setProgress(0);
                    break;
            } case 5: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.startButton.setEnabled(false);
                    break;
            } case 6: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.resolutionButton.setEnabled(false);
                    break;
            } case 7: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.saveButton.setEnabled(false);
                    break;
            } case 8: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.shareButton.setEnabled(false);
                    break;
            } case 9: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    // Code 12 fills this view again from outputFile.
                    genActivity.fileNameView.setText("");
                    break;
            } case 10: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.saveButton.setEnabled(true);
                    break;
            } case 11: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    genActivity.shareButton.setEnabled(true);
                    break;
            } case 12: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    // outputFile must be set before this code is posted, or getName throws a
                    // NullPointerException outside any catch.
                    genActivity.fileNameView.setText(genActivity.outputFile.getName());
                    break;
            } default: {
                    File outFile = GenerateSpeedpaintActivity.pendingExportFile;
                    GenerateSpeedpaintActivity genActivity = activity;
                    // This is the only branch that calls into the activity instead of setting a
                    // view property. Being last, it needs no break.
                    genActivity.finishGeneration();
            	}
            }
        }
    }
