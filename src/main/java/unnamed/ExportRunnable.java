/*
 * Carries out one export or save action for the main menu, picked by the mode set at construction.
 * The actions cover finishing a selection, JPEG export, PDF export on a thread, exporting to the
 * cropping or pixel-art screens, asking for a fixed output size, and saving a copy on a background
 * thread. The three screen exports (modes 3, 4 and 6) render the current page and write it to
 * tmpImage.png in the project temp directory. They then start the target activity with that path
 * under the "filename" extra. Most branches close the menu before doing their work.
 */
package unnamed;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;
import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ExportRunnable implements Runnable {
	public final MainMenuDialog holder;
	/**
	 * Read only in run(): values 0 to 6 pick a case, and anything else saves a copy.
	 */
	public final int mode;
	public ExportRunnable(MainMenuDialog holder, int mode){
		this.mode = mode; this.holder = holder;}
	
	
	
	@Override public final void run() {
		switch(mode){
			case 0:
				try{
					MainMenuDialog holder = this.holder;
					holder.close();
					holder.state.bitmapLayer.finishSelection();
				}catch(Throwable e){
					// Any failure while closing or finishing the selection shows a generic error
					// and is logged.
					Logger.showError(R.string.error, holder.activity);
					Logger.error(e);
				}break;
			case 1:
				MainMenuDialog.exportImage(holder.state, CompressFormat.JPEG);
				break;
			case 2:
			{
				DrawCore drawCore = holder.state;
				
				Logger.log("CLICK: Export PDF");
				// With no DrawCore the PDF export does nothing.
				if(drawCore == null){
					break;
				}
				try {
					Project project = drawCore.project;
					Context context = drawCore.activity;
					// PDF export runs only on SDK 19 or newer; on older versions, or without a
					// project or context, nothing happens and no dialog appears.
					if(project != null && context != null && VERSION.SDK_INT >= 19){
						String msg = context.getString(R.string.export_as_pdf) + "...";
						JobDialog d = new JobDialog(context, null, null, msg);
						d.show();
						// BackgroundTask mode 3 receives the progress dialog and runs on a new
						// thread, so run() returns while the export continues.
						BackgroundTask runnable = new BackgroundTask(project, context, drawCore, d, 3);
						new Thread(runnable).start();
						
						int daysToBuyReminder = Utils.getDaysToBuyReminder();
						Logger.log("daysToBuyReminder =  " + daysToBuyReminder + " days.");
						// The purchase reminder appears once the day count reaches zero or goes
						// negative.
						if(daysToBuyReminder <= 0) {
							Utils.showReminder(context);
						}
					}
				}catch(Exception e) {
					Logger.error(e);
				}
			}
				break;case 3:
			{
				MainMenuDialog holder = this.holder;
				Context context = holder.activity;
				try {
					holder.close();
					Logger.log("CLICK: Export fragment to gallery");
					DrawCore drawCore = holder.state;
					if(drawCore != null){
						Project project = drawCore.project;
						if(project != null){
							// Preferences are reloaded before rendering, so the render uses the
							// current settings.
							project.loadPreferences();
							// Passing true here is the only difference from case 4, which passes
							// false for the export without background.
							Bitmap currentBitmap = project.getCurrentPage().renderBitmap(true,null);
							
							File tmpDir = Project.getTmpProjectDir(context);
							//save image to temp file and pass its path
							File imageFile = new File(tmpDir, "tmpImage.png");
							
							if(currentBitmap != null){
								// The file is opened with append false, so each export overwrites
								// the one tmpImage.png shared by modes 3, 4 and 6.
								try (FileOutputStream outputStream = new FileOutputStream(imageFile, false)) {
									currentBitmap.
											compress(CompressFormat.PNG, 100, outputStream);
								}
							}
							Intent intent = new Intent(context, SaveCroppedActivity.class);
							intent.putExtra("filename", imageFile.getAbsolutePath());
							context.startActivity(intent);
							
						}
						
					}
					
				}catch(Exception e) {
					Logger.error(e);
				}
			}break;case 4:
			{
				MainMenuDialog holder = this.holder;
				Context context = holder.activity;
				try {
					holder.close();
					Logger.log("CLICK: Export fragment without background to gallery");
					DrawCore drawCore = holder.state;
					if(drawCore != null){
						Project project = drawCore.project;
						if(project != null){
							project.loadPreferences();
							// Passing false here is the only difference from case 3.
							Bitmap currentBitmap = project.getCurrentPage().renderBitmap(false,null);
							
							File tmpDir = Project.getTmpProjectDir(context);
							//save image to temp file and pass its path
							File imageFile = new File(tmpDir, "tmpImage.png");
							
							if(currentBitmap != null){
								try (FileOutputStream outputStream = new FileOutputStream(imageFile, false)) {
									currentBitmap.
											compress(CompressFormat.PNG, 100, outputStream);
								}
							}
							Intent intent = new Intent(context, SaveCroppedActivity.class);
							intent.putExtra("filename", imageFile.getAbsolutePath());
							context.startActivity(intent);
							
						}
						
					}
					
				}catch(Exception e) {
					Logger.error(e);
				}
			}break;case 5:
			{
				MainMenuDialog m = this.holder;
				m.close();
				
				Context c = m.activity;
				
				EditText widthInput = new EditText(c);
				widthInput.setHint(R.string.save_width);
				widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The field is prefilled from the stored setting "save_fixed_size_last_width". The
				// height field below does the same with "save_fixed_size_last_height".
				widthInput.setText(String.valueOf(((Integer) AppSettings.get(0, 400, "save_fixed_size_last_width")).intValue()));
				
				EditText heightInput = new EditText(c);
				heightInput.setHint(R.string.save_height);
				heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				heightInput.setText(String.valueOf(((Integer) AppSettings.get(0, 300, "save_fixed_size_last_height")).intValue()));
				
				TextView labX = new TextView(c);
				labX.setText(" x "); labX.setTextSize(18);
				
				LinearLayout l = new LinearLayout(c);
				l.setGravity(Gravity.CENTER);
				// Both number fields are 80dp wide and sit centred, with a " x " label between
				// them.
				l.addView(widthInput, Utils.dpToPx(80), WRAP_CONTENT);
				l.addView(labX);
				l.addView(heightInput, Utils.dpToPx(80), WRAP_CONTENT);
				
				Context context = m.activity;
				StyledDialog dia = new StyledDialog(context);
				dia.setTitle(context.getString(R.string.save_enter_image_size));
				dia.setIcon(R.drawable.menu_save);
				dia.setMessage(context.getString(R.string.save_enter_image_size_tip));
				
				// Alpha 60 of 255 gives the positive button a faint green tint.
				int btColor = Color.argb(60, 100, 255, 100);
				dia.positiveButton.setBackgroundColor(btColor);
				
				dia.setNegativeButton(context.
						getString(R.string.cancel), R.drawable.ic_cancel, null);
				dia.setContent(l);
				// DialogAction mode 2 gets the menu and both input fields, so the size is read
				// only when Next is tapped.
				dia.setPositiveButton(context.
						getString(R.string.text_input_next), R.drawable.ic_check2,
						new DialogAction((Object) m, widthInput, (Object) heightInput, 2));
				dia.show();
			}break;case 6:{
				MainMenuDialog holder = this.holder;
				DrawCore drawCore = holder.state;
				Context context = holder.activity;
				try {
					holder.close();
					Logger.log("CLICK: Export As Pixel Art to gallery");
					if(drawCore != null){
						Project project = drawCore.project;
						if(project != null){
							final float CANVAS_SIZE_MP_LIMIT;
							// The limit is 0.5 megapixels below Android O (API 26) and 1 megapixel
							// from O upward.
							if(VERSION.SDK_INT < VERSION_CODES.O) {
								//limit for export
								CANVAS_SIZE_MP_LIMIT = 0.5f;
							} else {
								CANVAS_SIZE_MP_LIMIT = 1f;
							}
							int canvasWidth = drawCore.project.getCurrentPage().getWidth();
							int canvasHeight = drawCore.project.getCurrentPage().getHeight();
							// Worked example: 800x600 gives 0.48 MP and passes everywhere.
							// 1000x1000 gives exactly 1.0 MP, which is rejected below O but
							// allowed from O up, because the test is strictly greater.
							if(canvasWidth*canvasHeight/(float)1000000 > CANVAS_SIZE_MP_LIMIT) {
								StyledDialog dialog = new StyledDialog(context);
								dialog.setTitle(context.getString(R.string.pixel_art_save_too_big_canvas));
								// The %MP% placeholder is replaced with the limit as text, for
								// example "0.5".
								dialog.setMessage(context.getString(R.string.pixel_art_save_too_big_canvas_hint).replace("%MP%", String.valueOf(CANVAS_SIZE_MP_LIMIT)));
								dialog.setPositiveButton("OK", R.drawable.ic_check2, null);
								dialog.setIcon(R.drawable.ic_pixel_art);
								dialog.show();
								// This break leaves the switch, so an oversized canvas gets only
								// the warning and nothing is rendered.
								break;
							}
							project.loadPreferences();
							Bitmap currentBitmap = project.getCurrentPage().renderBitmap(true,null);
							
							File tmpDir = Project.getTmpProjectDir(context);
							//save image to temp file and pass its path
							File imageFile = new File(tmpDir, "tmpImage.png");
							
							if(currentBitmap != null){
								try (FileOutputStream outputStream = new FileOutputStream(imageFile, false)) {
									currentBitmap.
											compress(CompressFormat.PNG, 100, outputStream);
								}
							}
							Intent intent = new Intent(context, SaveAsPixelArtActivity.class);
							intent.putExtra("filename", imageFile.getAbsolutePath());
							context.startActivity(intent);
							
						}
						
					}
					
				}catch(Exception e) {
					Logger.error(e);
				}
			}break;
			default:
				// Reached for every mode outside 0 to 6.
				MainMenuDialog holder = this.holder;
				Logger.log("CLICK: Save AS COPY");
				try {
					// если юзер попытался сохранить на предыдущем сохранении, то просто игнорируем
					DrawCore drawCore = holder.state;
					// The menu stays open in this case because close() runs only after the check.
					if(drawCore == null || drawCore.drawingThread != null){
						break;
					}
					Project project = holder.state.project;
					if(project != null){
						holder.close();
						String msg = holder.activity.getString(R.string.save_as_copy_saving) + "...";
						// For a current page with more than 200 layers, the message gains a note
						// that the save may take time.
						if(project.getCurrentPage().layers.size() > 200){
							msg += "\n\n" +
									holder.activity.getString(R.string.project_is_big_so_it_can_take_some_time);
						}
						
						// The same flag is shared by the cancel button's listener and the
						// background task, so cancelling can signal the running save.
						AtomicBoolean flag = new AtomicBoolean(true);
						Context context = holder.activity;
						String text = context.getString(R.string.cancel);
						FlagResetClickListener flagResetClickListener = new FlagResetClickListener(flag, 2);
						JobDialog d = new JobDialog(context, text,
								flagResetClickListener, msg);
						d.show();
						
						try {
							// The thread is named after the progress message. It is stored in
							// drawingThread so that the check above rejects another save while it
							// is set.
							holder.state.drawingThread = new Thread(new BackgroundTask(holder, flag, project, d, 4), msg);
							// The saving state is cleared before the thread starts, so the task
							// begins with it false.
							holder.state.viewHelper.saving.set(false);
							holder.state.drawingThread.start();
						}catch (RuntimeException | OutOfMemoryError err){
							holder.state.drawingThread = null;
							d.complete();
							holder.state.invalidateView();
							throw err;
						}
						
						int daysToBuyReminder = Utils.getDaysToBuyReminder();
						Logger.log("daysToBuyReminder =  " + daysToBuyReminder + " days.");
						if(daysToBuyReminder <= 0) {
							Utils.showReminder(holder.activity);
						}
					}
				}catch (Exception | OutOfMemoryError e) {
					Logger.error(e);
				}
				
		}
	}
	
}
