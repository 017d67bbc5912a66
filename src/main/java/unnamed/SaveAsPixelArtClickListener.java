/*
 * Handles clicks on the pixel-art export screen. Mode 0 saves activity.pixelBitmap to the gallery
 * as a PNG and finishes the activity once a file comes back. Any other mode treats the clicked
 * view as a scale button whose Integer tag is the multiplier. It rebuilds pixelBitmap from
 * sourceBitmap, rewrites the size hint, re-highlights the buttons and recenters the preview.
 * Saving reads pixelBitmap, so it exports whichever scale was chosen last.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SaveAsPixelArtClickListener implements View.OnClickListener {
    public final SaveAsPixelArtActivity activity;
    public final int mode;

    public SaveAsPixelArtClickListener(SaveAsPixelArtActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            // Save the pixelated image
            case 0:
                try {
                    Logger.log("CLICK: save fragment");

                    // Save cropped image
                    Bitmap bitmap = activity.pixelBitmap;
                    // Locale.US keeps the date digits ASCII on any device locale; together with
                    // the epoch seconds it gives names such as date_Cropped_seconds.png.
                    String date = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date());

                    File savedFile = Utils.saveImageToGallery(activity, bitmap,
                            Utils.sanitizeFileName(date + "Cropped" + "_" + (System.currentTimeMillis() / 1000) + ".png"),
                            Bitmap.CompressFormat.PNG, null);

                    // A null result leaves the activity open and shows no message.
                    if (savedFile != null) {
                        // Show info to the user
                        Logger.showMessage(activity, activity.getString(R.string.export_done) + ":\n" + savedFile.getName());

                        // Close the activity once the file has been saved
                        activity.finish();
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                break;
            // Update the image scale
            default:
                try {
                    // Views that are not RippleLayout buttons are ignored.
                    if (!(view instanceof RippleLayout)) break;

                    RippleLayout rippleLayout = (RippleLayout) view;

                    // The tag must be an Integer; a missing tag fails on unboxing and is caught
                    // below.
                    int times = (Integer) rippleLayout.getTag();

                    // Set new bitmap size
                    int newWidth = times * activity.sourceBitmap.getWidth();
                    int newHeight = times * activity.sourceBitmap.getHeight();
                    // Megapixels use truncating integer division, e.g. a 500x400 source at 4x
                    // gives 2000x1600 = 3,200,000 pixels, shown as 3MP.
                    int mp = newWidth * newHeight / 1000000;

                    // Resize the pixel art image
                    activity.pixelBitmap = Bitmap.createScaledBitmap(activity.sourceBitmap, newWidth, newHeight, false);

                    // Show info to the user
                    activity.hintView.setText(
                       activity.getString(R.string.save_as_pixel_art_size_info)
                       .replace("%TIMES%", String.valueOf(times))
                       .replace("%WIDTH%", String.valueOf(newWidth))
                       .replace("%HEIGHT%", String.valueOf(newHeight))
                       .replace("%MP%", mp + "MP")
                    );

                    // Highlight the currently selected scale button
                    for (Object object : activity.pendingList) {
                        RippleLayout current = ((RippleLayout) object);
                        // The chosen button gets a white overlay with alpha 90 and every other
                        // button gets alpha 30; this assumes pendingList holds only RippleLayout
                        // views.
                        current.setBackgroundColor(Color.argb((current == rippleLayout) ? 90 : 30, 255, 255, 255));
                    }

                    // Update the view
                    activity.pixelArtView.centerBitmap();
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                break;
        }
    }
}
