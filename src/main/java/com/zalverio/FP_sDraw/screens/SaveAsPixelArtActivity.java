/*
 * Sets up an export screen for an image file, shown through a PixelArtPreview above an options
 * panel. onCreate reads the path from the intent extra "filename" and starts PixelArtLoadTask on a
 * new thread when that path is a regular file. It then places the preview and panel under a
 * ScreenHeader whose check button runs SaveAsPixelArtClickListener. The public fields are state
 * those helpers reach through the activity: source and pixel bitmaps, the file, the options panel,
 * a hint view, a pending list and a Handler. Failures while building are logged rather than
 * thrown.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.DisplayCutoutHelper;
import unnamed.InsetsPaddingListener;
import unnamed.Logger;
import unnamed.PixelArtLoadTask;
import unnamed.PixelArtPreview;
import unnamed.SaveAsPixelArtClickListener;
import unnamed.ScreenHeader;
import unnamed.MainMenuDialog;
import unnamed.Utils;

public class SaveAsPixelArtActivity extends Activity {
    public PixelArtPreview pixelArtView;

    public Bitmap sourceBitmap = null;
    public Bitmap pixelBitmap = null;
    public File sourceFile = null;
    public LinearLayout optionsLayout = null;
    public TextView hintView = null;
    public final ArrayList pendingList = new ArrayList();
    /**
     * Created along with the activity on the main thread, so it posts to the main looper and gives
     * background work a way to run code on the UI thread.
     */
    public final Handler handler = new Handler();

    public static final int defaultValue = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            AppSettings.initialize(this);
            Utils.prepareActivity(this);

            // Cutout mode exists only from API 28, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                DisplayCutoutHelper.setShortEdgesCutout(lp);
                getWindow().setAttributes(lp);
            }

            // Must come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // getStringExtra returns null when the extra is missing, and new File(null) then
            // throws. The catch logs it, and no content view is ever set.
            sourceFile = new File(getIntent().getStringExtra("filename"));
            Logger.log("File to open: " + sourceFile);

            // A missing or non-regular file is only logged; the screen is still built, with
            // nothing loaded into it.
            if (sourceFile.isFile())
                new Thread(new PixelArtLoadTask(this, 0)).start();
            else
                Logger.log("No file: " + sourceFile);

            pixelArtView = new PixelArtPreview(this, this);

            optionsLayout = new LinearLayout(this);
            optionsLayout.setOrientation(LinearLayout.VERTICAL);
            optionsLayout.setGravity(Gravity.CENTER);
            optionsLayout.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));

            LinearLayout bodyContainer = new LinearLayout(this);
            bodyContainer.setOrientation(LinearLayout.VERTICAL);

            // Preview takes all remaining space (weight=1), options panel is fixed at bottom
            bodyContainer.addView(pixelArtView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            bodyContainer.addView(optionsLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

            ScreenHeader header = new ScreenHeader(this, getString(R.string.export), R.drawable.ic_pixel_art);
            Utils.setTooltip(header.moreButton, R.string.tooltip_save_image);
            // If loading the icon runs out of memory, resource 0 clears the image so the header
            // still appears.
            try {
                header.moreButton.setImageResource(R.drawable.ic_check2);
            } catch (OutOfMemoryError e) {
                header.moreButton.setImageResource(0);
                Logger.log("Skip adding image to header dut no no memory");
                Logger.error(e);
            }
            header.setMenuAction(new SaveAsPixelArtClickListener(this, 0));
            LinearLayout mainLayout = header.wrapWithHeader(bodyContainer);
            mainLayout.setBackgroundColor(MainMenuDialog.menuBackgroundColor);

            // setOnApplyWindowInsetsListener exists only from API 20.
            if (Build.VERSION.SDK_INT >= 20)
                mainLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(4));

            setContentView(mainLayout);

        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }
}
