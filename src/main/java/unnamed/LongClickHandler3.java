/*
 * Handles long presses according to kind. Kind 0 opens the easter-egg screen from the about
 * activity. Kinds 1 to 4 open the brush settings dialog for the brush, coloring, eraser and line
 * tools, each with that tool's stored preset. Any other kind shows a toast saying the picture is
 * being saved, using target as the Context. Every branch returns true, so the long press is always
 * consumed, even when nothing is shown.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.AboutActivity;
import com.zalverio.FP_sDraw.screens.EasterEggScreen;

public final class LongClickHandler3 implements View.OnLongClickListener {

    public final int kind;
    public final Object target;
    public LongClickHandler3(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch(kind){
            case 0:
                AboutActivity aboutActivity = (AboutActivity)target;
                Intent intent = new Intent(aboutActivity, EasterEggScreen.class);
                aboutActivity.startActivity(intent);
                return true;
            case 1:
                BrushTool brushPanel = (BrushTool)target;
                // Nothing opens without an editor or a pressed view, but the press still counts as
                // handled.
                if(brushPanel.editor != null && v != null) {
                    try {
                        Utils.performHaptic(v);
                        BrushTip preset = AppSettings.getBrushPreset();
                        // A missing preset silently skips the dialog.
                        if (preset != null) {
                            BrushSettingsDialog dialog = new BrushSettingsDialog(v.getContext(), brushPanel.editor, preset,
                                new ToolSetting(brushPanel, v, 0));
                            dialog.showSettingsDialog();
                        }
                    } catch(Exception e) {
                       Logger.error(e);
                    }
                }
                return true;
            case 2:
                ColoringBrushTool coloringBrushTool = (ColoringBrushTool)target;
                if(coloringBrushTool.editor != null && v != null) {
                    try {
                        Utils.performHaptic(v);
                        BrushTip preset = AppSettings.getColoringPreset();
                        if (preset != null) {
                            BrushSettingsDialog dialog = new BrushSettingsDialog(v.getContext(), coloringBrushTool.editor, preset,
                                    new ToolSetting(coloringBrushTool, v, 1));
                            dialog.showSettingsDialog();
                        }
                    } catch(Exception e) {
                        Logger.error(e);
                    }
                }
                return true;
            case 3:
                EraserTool sysBrushTool = (EraserTool)target;
                // The eraser's editor is read from its host field rather than an editor field.
                if(sysBrushTool.host != null && v != null) {
                    try {
                        Utils.performHaptic(v);
                        BrushTip preset = AppSettings.getEraserPreset();
                        if (preset != null) {
                            BrushSettingsDialog dialog = new BrushSettingsDialog(v.getContext(), sysBrushTool.host, preset,
                                new ToolSetting(sysBrushTool, v, 3));
                            dialog.showSettingsDialog();
                        }
                    } catch(Exception e) {
                        Logger.error(e);
                    }
                }
                return true;

            case 4:
                LineTool lineTool = (LineTool)target;
                if(lineTool.editor != null && v != null) {
                    try {
                        Utils.performHaptic(v);
                        BrushTip preset = AppSettings.getLinePreset();
                        if (preset != null) {
                            BrushSettingsDialog dialog = new BrushSettingsDialog(v.getContext(), lineTool.editor, preset,
                                    new ToolSetting(lineTool, v, 5));
                            dialog.showSettingsDialog();
                        }
                    } catch(Exception e) {
                        Logger.error(e);
                    }
                }
                return true;
            default:
                // In this branch, target must be a Context.
                Logger.showToast(R.string.while_the_picture_is_being_saved, (Context)target);
                return true;
        }
    }
}
