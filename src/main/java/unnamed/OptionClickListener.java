/*
 * Applies a brush option chosen by a fixed code to the dialog's brushConfig and refreshes the
 * preview. Options 0 to 3 set dynamicOpacityMode 0 to 3, options 4 and 5 set stampAngleMode 1 and
 * 2, and options 6, 7 and 12 set dynamicDiameterMode 3, 0 and 1. Options 8 to 11 set blendMode 1
 * to 4. Every code not handled by a case sets dynamicDiameterMode 2. All but the blend options
 * also call updateDynamicVisibility before the refresh.
 */
package unnamed;

import android.view.View;

public final class OptionClickListener implements View.OnClickListener
    {
        /**
         * Codes 0 to 12 each map to one setting, and any other value acts as the diameter-mode-2
         * option.
         */
        public final int option;
        public final BrushSettingsDialog target;

    public OptionClickListener(BrushSettingsDialog target, int option)
    {
    	this.option = option;
    	this.target = target;
    }

	public final void onClick(View view)
	{
		BrushSettingsDialog that = target;
		switch(option)
    	{
    		case 0:
    			that.brushConfig.dynamicOpacityMode = 0;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 1:
    			that.brushConfig.dynamicOpacityMode = 1;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 2:
    			that.brushConfig.dynamicOpacityMode = 2;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 3:
    			that.brushConfig.dynamicOpacityMode = 3;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 4:
    			that.brushConfig.stampAngleMode = 1;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 5:
    			that.brushConfig.stampAngleMode = 2;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 6:
    			that.brushConfig.dynamicDiameterMode = 3;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 7:
    			that.brushConfig.dynamicDiameterMode = 0;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		case 8:
    			// Blend changes skip updateDynamicVisibility and only redraw the preview.
    			that.brushConfig.blendMode = 1;
    			that.refreshPreview();
    			break;

    		case 9:
    			that.brushConfig.blendMode = 2;
    			that.refreshPreview();
    			break;

    		case 10:
    			that.brushConfig.blendMode = 3;
    			that.refreshPreview();
    			break;

    		case 11:
    			that.brushConfig.blendMode = 4;
    			that.refreshPreview();
    			break;

    		case 12:
    			that.brushConfig.dynamicDiameterMode = 1;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    			break;

    		default:
    			// Reached for option 13 and for any value outside 0 to 12.
    			that.brushConfig.dynamicDiameterMode = 2;
    			that.updateDynamicVisibility();
    			that.refreshPreview();
    	}
	}
}
