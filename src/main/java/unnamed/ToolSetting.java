/*
 * Bridges tool size settings and a few popup callbacks to the OptionProvider, SliderListener2 and
 * BrushState interfaces. For the fixed tools, getIndex and setValue read and write a primary and
 * an alternate size in AppSettings, getDefaultValue gives the tool icon and getLabel gives its
 * description. Other kinds forward all of these to a ToolPresetMenu owner. reset redraws the
 * tool's sliders or popup, onValueChanged and onCommit serve a layer list, and getModeIndex with
 * getTool serve a BrushTip held in target.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

/**
 * One object serves several callbacks, and kind decides which types owner and target must be: 0
 * BrushTool, 1 ColoringBrushTool, 3 EraserTool, 5 LineTool, and any other value a ToolPresetMenu
 * owner. Some methods ignore kind and cast unconditionally, so they only work for the matching
 * constructor. A mismatched type throws ClassCastException.
 */
public final class ToolSetting implements OptionProvider, SliderListener2, BrushState {
    /**
     * Selects a branch in every switch; only 0, 1, 3 and 5 have cases of their own.
     */
    public final int kind;
    /**
     * Not final, unlike the other fields; the PhysicsDrawView constructor leaves it null.
     */
    public Object target;
    public final Object owner;


    @Override
    public int getIndex(boolean alternate) {
        switch (kind) {
            case 0:
                // alternate selects the second stored size of the pair. Each branch reads the
                // setting at call time, so a change made through setValue shows on the next call.
                return alternate ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize();
            case 1:
                return alternate ? AppSettings.getColoringBrushSizeAlt() : AppSettings.getColoringBrushSize();
            case 3:
                return alternate ? AppSettings.getEraserSizeAlt() : AppSettings.getEraserSize();
            case 5:
                return alternate ? AppSettings.getLineWidthAlt() : AppSettings.getLineWidth();
            default:
                return ((ToolPresetMenu) owner).findIndex(alternate);
        }
    }

    @Override
    public int getCount() {
        switch (kind) {
            case 0:
                // Fixed tools report a density-scaled constant from Utils.dp, so the pixel result
                // depends on the screen. Preset menus report their item count.
                return Utils.dp(60);
            case 1:
                return Utils.dp(100);
            case 3:
                return Utils.dp(90);
            case 5:
                return Utils.dp(60);
            default:
                return ((ToolPresetMenu) owner).getItemCount();
        }
    }

    @Override
    public int getModeIndex(boolean alternate) {
        // Ignores kind; owner must be a LayoutSlot, as set by the BrushTip constructor.
        return ((LayoutSlot) owner).state;
    }

    @Override
    public void setValue(int value, boolean alternate) {
        switch (kind) {
            case 0:
                if (alternate) {
                    AppSettings.setBrushSizeAlt(value);
                } else {
                    AppSettings.setBrushSize(value);
                }
                break;
            case 1:
                if (alternate) {
                    AppSettings.setColoringBrushSizeAlt(value);
                } else {
                    AppSettings.setColoringBrushSize(value);
                }
                break;
            case 3:
                if (alternate) {
                    AppSettings.setEraserSizeAlt(value);
                } else {
                    AppSettings.setEraserSize(value);
                }
                break;
            case 5:
                if (alternate) {
                    AppSettings.setLineWidthAlt(value);
                } else {
                    AppSettings.setLineWidth(value);
                }
                ((LineTool) owner).lineWidth = value;
                break;
            default:
                ((ToolPresetMenu) owner).setItemState(value, alternate);
                break;
        }
    }

    @Override
    public int getDefaultValue() {
        // Returns a drawable resource id for the tool icon, not a size.
        switch (kind) {
            case 0:
                return R.drawable.menu_brush;
            case 1:
                return R.drawable.ic_coloring_brush;
            case 3:
                return R.drawable.menu_eraser;
            case 5:
                return R.drawable.ic_line_with_circles;
            default:
                return ((ToolPresetMenu) owner).getIconRes();
        }
    }

    @Override
    public void onCommit() {
        // Ignores kind: owner must be a LayerListAdapter. A wrong type or a missing popup is only
        // logged and never thrown.
        try {
            ((LayerListAdapter) owner).popup.core.refreshUi();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getLabel() {
        switch (kind) {
            case 0:
                return ((BrushTool) owner).getDescription();
            case 1:
                return ((ColoringBrushTool) owner).getDescription();
            case 3:
                return ((EraserTool) owner).getDescription();
            case 5:
                return ((LineTool) owner).getDescription();
            default:
                // Preset menus number their tools differently from kind: mode 2 is the eraser and
                // mode 3 the line tool. Any other mode expects a SettingsScreen as target, which
                // supplies a fixed brush label.
                switch (((ToolPresetMenu) owner).mode) {
                    case 0:
                        return ((BrushTool) ((ToolPresetMenu) owner).target).getDescription();
                    case 1:
                        return ((ColoringBrushTool) ((ToolPresetMenu) owner).target).getDescription();
                    case 2:
                        return ((EraserTool) ((ToolPresetMenu) owner).target).getDescription();
                    case 3:
                        return ((LineTool) ((ToolPresetMenu) owner).target).getDescription();
                    default:
                        return ((SettingsScreen) ((ToolPresetMenu) owner).target).getString(R.string.instrumentBrush);
                }
        }
    }

    @Override
    public BrushTip getTool() {
        // Only the BrushTip constructor stores a BrushTip here. Other kinds hold views, layers or
        // popups in target, and for those the cast fails.
        return (BrushTip) target;
    }

    @Override
    public void reset() {
        switch (kind) {
            case 0:
                BrushTool brushTool = (BrushTool) owner;
                // getRootView is called before any null check, so for the four tool kinds target
                // must be a non-null View.
                View rootView = ((View) target).getRootView();
                View brushSizeSlider = brushTool.sizeSlider;
                // The sliders may not exist yet, hence the null checks. Invalidating only
                // schedules a redraw.
                if (brushSizeSlider != null) {
                    brushSizeSlider.invalidate();
                }
                View brushOpacitySlider = brushTool.opacitySlider;
                if (brushOpacitySlider != null) {
                    brushOpacitySlider.invalidate();
                }
                if (rootView != null) {
                    rootView.invalidate();
                    break;
                }
                break;
            case 1:
                ColoringBrushTool coloringBrushTool = (ColoringBrushTool) owner;
                View coloringRoot = ((View) target).getRootView();
                View coloringSizeSlider = coloringBrushTool.sizeSlider;
                if (coloringSizeSlider != null) {
                    coloringSizeSlider.invalidate();
                }
                View coloringOpacitySlider = coloringBrushTool.opacitySlider;
                if (coloringOpacitySlider != null) {
                    coloringOpacitySlider.invalidate();
                }
                if (coloringRoot != null) {
                    coloringRoot.invalidate();
                    break;
                }
                break;
            case 3:
                EraserTool eraserTool = (EraserTool) owner;
                View eraserRoot = ((View) target).getRootView();
                View eraserSizeSlider = eraserTool.sizeSlider;
                if (eraserSizeSlider != null) {
                    eraserSizeSlider.invalidate();
                }
                View eraserOpacitySlider = eraserTool.opacitySlider;
                if (eraserOpacitySlider != null) {
                    eraserOpacitySlider.invalidate();
                }
                if (eraserRoot != null) {
                    eraserRoot.invalidate();
                    break;
                }
                break;
            case 5:
                LineTool lineTool = (LineTool) owner;
                View lineRoot = ((View) target).getRootView();
                View lineSizeSlider = lineTool.sizeSlider;
                if (lineSizeSlider != null) {
                    lineSizeSlider.invalidate();
                }
                View lineOpacitySlider = lineTool.opacitySlider;
                if (lineOpacitySlider != null) {
                    lineOpacitySlider.invalidate();
                }
                if (lineRoot != null) {
                    lineRoot.invalidate();
                    break;
                }
                break;
            default:
                ((ToolPopup) target).refresh();
                break;
        }
    }

    @Override
    public void onValueChanged(int value, boolean alternate) {
        // Ignores kind: target must be a Layer and owner a LayerListAdapter. The slider value
        // becomes the layer opacity.
        try {
            ((Layer) target).opacity = value;
            ((LayerListAdapter) owner).popup.core.invalidateView();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * kind 7 has no case, so the switch-based methods take their default branch and cast owner to
     * ToolPresetMenu. With this LayoutSlot owner, only getModeIndex, getTool and isActive run
     * without a cast failure.
     */
    public ToolSetting(BrushTip preset, LayoutSlot slot) {
        kind = 7;
        target = preset;
        owner = slot;
    }

    /**
     * General form for kinds 0, 1, 3 and 5 and for preset menus. owner and target must match the
     * types the chosen kind casts to, as listed above.
     */
    public ToolSetting(Object owner, Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }




    /**
     * kind 2 has no case and target stays null, so the switch-based methods fall to their default
     * branch.
     */
    public ToolSetting(PhysicsDrawView view) {
        kind = 2;
        owner = view;
    }
}
