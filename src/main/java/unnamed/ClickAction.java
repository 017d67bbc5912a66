/*
 * A single View.OnClickListener whose behaviour is chosen by the integer kind set at construction.
 * Each branch casts target to the type that kind expects. Most tool kinds follow one pattern: the
 * first tap makes the tool the editor's active instrument by name, and a tap on the already active
 * tool opens its settings. The other kinds cancel a running job, open activities, reset pressure
 * and size settings, show the layer menu, clear a document or forward the click to a listener. Any
 * kind not listed cancels target as a Dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.FullVersionInfoActivity;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.OtherSettingsActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ClickAction implements View.OnClickListener
{
	/**
	 * Callers must pair kind with a target of the matching type, because every branch casts target
	 * unchecked. A mismatch throws ClassCastException, which only the try-wrapped branches catch
	 * and log.
	 */
	public final int kind;
	public final Object target;
	
	/**
	 * Fixes kind to 13, so clicks are forwarded to clickActionListener; only the listener is kept.
	 */
	public ClickAction(ExportDialog exportDialog, ClickActionListener clickActionListener)
	{
		kind = 13;
		target = clickActionListener;
	}
	
	public ClickAction(Object target, int kind)
	{
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public final void onClick(View view)
	{
		switch(kind)
		{
			case 10:
				{
					DialogInterface.OnClickListener cl = ((JobDialog)target).cancelListener;
					// Disabling the action button before calling the listener makes later taps
					// fail the isEnabled check, so the cancel listener runs at most once until
					// something re-enables the button.
					if (cl != null&& ((JobDialog)target).actionButton.isEnabled()) {
						((JobDialog)target).actionButton.setEnabled(false);
						((JobDialog)target).messageView.setVisibility(0);
						((JobDialog)target).messageView.setText(R.string.cancelling_);
						// The listener is called with a null dialog and 0, so it must not depend
						// on either argument.
						cl.onClick(null, 0);
					}
				}
				break;
			case 5:
				try{
					FillTool tool = (FillTool)target;
					if (tool.editor != null) {
						// Tapping the active fill tool opens its menu on the tapped view;
						// otherwise the tap only selects the tool.
						if (tool.editor.activeInstrument == tool)
							MenuUtils.addMenuToView(tool, view);
						else 
							tool.editor.setInstrumentByName("fill");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			case 15:
				// The keyboard is hidden before exportItems runs, and the export is given null.
				Utils.hideKeyboard(view);
				((ToolPresetMenu)target).exportItems(null);
				break;
			case 0:
				try{
					AccurateBrush tool = (AccurateBrush)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool)
							((AccurateBrush)target).bindView(view, tool.editor);
						else 
							tool.editor.setInstrumentByName("accurate");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			
			case 12:
				Context c =  ((Context)target);
				c.startActivity(new Intent(c, FullVersionInfoActivity.class));
				break;
			case 6:
				Utils.openMarketPage((FullVersionInfoActivity)target);
				break; 
			case 17:
				{
					// Every matching key is overwritten with -1.0f. Matching uses contains, so a
					// key with any of the four names anywhere inside it is reset, not just one
					// that starts with it.
					Float reset = -1.0f;
					HashMap settings = AppSettings.cache;
					if (settings != null) {
						for (Map.Entry entry : (Set<Map.Entry>) settings.entrySet()) {
							String key = (String) entry.getKey();
							if(key.contains("pressureWorking") 
							|| key.contains("pressureAbsolute") 
							|| key.contains("sizeWorking")
							|| key.contains("sizeAbsolute")) {
								// Each save passes false, and a single AppSettings.flush(3)
								// follows the whole loop rather than one per key.
								AppSettings.save(reset, new Object[] {
													Integer.valueOf(3),
													reset,
													key
													}, false);
							}
						}
						AppSettings.flush(3);
					}
					// The toast is shown even when the cache is null and nothing was reset.
					Toast.makeText(
							((OtherSettingsActivity)target).activity,
							((OtherSettingsActivity)target).activity.getString(R.string.settingsOthersDeveloperResetPressureMessage),
							Toast.LENGTH_SHORT).show();
				}
				break;
			
			case 2:
				try{
					((BannerTool)target).editor.setInstrumentByName("banner");
				}catch(Exception e){Logger.error(e);}
				break;
			case 11:
				{
					LayerMenuPopup menuSettingsPopup = new LayerMenuPopup(((MainActivity)target).core);
					Dialog dialog = (Dialog)menuSettingsPopup.overlay;
					dialog.show();
					Window window = dialog.getWindow();
					if (window != null) {
						Context context = (MainActivity)menuSettingsPopup.stripView;
						int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
						// The width is the screen width minus 60dp when it exceeds 300px, capped
						// at 450dp. For example, 1080px at 3px per dp gives 1080 − 180 = 900,
						// which is below 1350, so 900 is used.
						window.setLayout(Math.min(widthPixels > 300 ? widthPixels - Utils.dp(60) : widthPixels, Utils.dp(450)), -2);
					}
				}
				break;
			case 8:
				((LayerMenuPopup)target).dismiss();
				break;
			case 7:
				try{
					LassoFillTool tool = (LassoFillTool)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool) {
							// The settings view comes from createView(2, …), gets 5dp padding on
							// every side and pops up anchored to the tapped view.
							View settingsView = tool.createView(2, view.getContext());
							settingsView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
							Utils.showPopup(settingsView, view, view, -16777216);
						}
						else 
							tool.editor.setInstrumentByName("lassofill");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			
			case 9:
				try{
					// Cases 9 and 3 both drive a BlurLiquifyTool and differ only in the instrument
					// name they select.
					BlurLiquifyTool tool = (BlurLiquifyTool)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool) {
							View settingsView = tool.createView(2, view.getContext());
							settingsView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
							Utils.showPopup(settingsView, view, view, -16777216);
						}
						else 
							tool.editor.setInstrumentByName("liqufy");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			
			case 3:
				try{
					BlurLiquifyTool tool = (BlurLiquifyTool)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool) {
							View settingsView = tool.createView(2, view.getContext());
							settingsView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
							Utils.showPopup(settingsView, view, view, -16777216);
						}
						else 
							tool.editor.setInstrumentByName("blur");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			case 1:
				try{
					ArrowTool tool = (ArrowTool)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool) {
							View settingsView = tool.createView(2, view.getContext());
							settingsView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
							Utils.showPopup(settingsView, view, view, -16777216);
						}
						else 
							tool.editor.setInstrumentByName("arrow");
					}
				}catch(Exception e){Logger.error(e);}
				break;
			
			case 14:
				try{
					MosaicTool tool = (MosaicTool)target;
					if (tool.editor != null) {
						if (tool.editor.activeInstrument == tool) {
							View settingsView = tool.createView(2, view.getContext());
							settingsView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
							Utils.showPopup(settingsView, view, view, -16777216);
						}
						else 
							tool.editor.setInstrumentByName("mosaic");
					}
				}catch(Exception e){Logger.error(e);}
				break;
				
			case 16:
				Document2 doc = (Document2)target;
				// Pages are cleared before reset and the view is invalidated last, so the next
				// draw shows the emptied document.
				doc.pages.clear();
				doc.reset();
				doc.editor.invalidateView();
				break;
			case 4:
				{
					FigureTool tool = (FigureTool)target;
					// Unlike the other tool kinds, this sets the instrument directly, with no
					// active check and no try, so a null editor throws to the caller.
					tool.editor.setInstrument(tool);
				}
				break;
			case 18:
				try{
					PipetteTool tool = (PipetteTool)target;
					// previousTool is cleared before the pipette is activated.
					tool.previousTool = null;
					tool.drawCore.setInstrument(tool);
				}catch(Exception e){Logger.error(e);}
				break;
			case 19:
				try{
					PanScaleTool tool = (PanScaleTool)target;
					tool.delegateTool = null;
					DrawCore editor = tool.toolHost;
					// When the pan tool is already active, only the UI is refreshed instead of
					// setting the instrument again.
					if (editor.activeInstrument == tool)
						editor.refreshUi();
					else
						editor.setInstrument(tool);
				}catch(Exception e){Logger.error(e);}
				break;
			case 20:
				{
					BitmapLayer tool = (BitmapLayer)target;
					// pendingState is dropped before switching to the "selection" instrument.
					tool.pendingState = null;
					tool.drawCore.setInstrumentByName("selection");
				}
				break;
			case 13:
				((ClickActionListener)target).onClick(view);
				break;
			// Every unlisted kind lands here and treats target as a Dialog.
			default: ((Dialog)target).cancel();
		}
	}
}
