/*
 * Opens a crop screen for the image file named by the intent extra "filename", wrapping the
 * CropView in a ScreenHeader whose check button runs SaveCroppedClickListener, and logs any
 * failure instead of crashing. The optional fixed_width and fixed_height extras, 0 when absent,
 * are written into the view's imageSize and also passed to the save listener.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.io.File;

import unnamed.AppSettings;
import unnamed.CropView;
import unnamed.DisplayCutoutHelper;
import unnamed.InsetsPaddingListener;
import unnamed.Logger;
import unnamed.SaveCroppedClickListener;
import unnamed.ScreenHeader;
import unnamed.MainMenuDialog;
import unnamed.Utils;

public class SaveCroppedActivity extends Activity {
    public static final int defaultValue = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppSettings.initialize(this);
            Utils.prepareActivity(this);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                DisplayCutoutHelper.setShortEdgesCutout(lp);
                getWindow().setAttributes(lp);
            }
            // Must come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent intent = getIntent();
            int width = intent.getIntExtra("fixed_width", 0),
                    height = intent.getIntExtra("fixed_height", 0);
            // A missing filename extra makes new File(null) throw, so the catch logs it and no
            // content view is set.
            CropView cs = new CropView(this, new File(intent.getStringExtra("filename")));
            cs.imageSize.x = width;
            cs.imageSize.y = height;
            ScreenHeader header = new ScreenHeader(this, getString(R.string.saveFragment), R.drawable.menu_save);
            Utils.setTooltip(header.moreButton, R.string.tooltip_save_image);
            try {
                // On OutOfMemoryError, resource 0 clears the icon so the header still shows.
                header.moreButton.setImageResource(R.drawable.ic_check2);
            } catch (OutOfMemoryError e) {
                header.moreButton.setImageResource(0);
                Logger.log("Skip adding image to header dut no no memory");
                Logger.error(e);
            }
            header.setMenuAction(new SaveCroppedClickListener(this, cs, width, height));
            LinearLayout mainLayout = header.wrapWithHeader(cs);
            mainLayout.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
            // setOnApplyWindowInsetsListener exists only from API 20.
            if (Build.VERSION.SDK_INT >= 20)
                mainLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(5));
            setContentView(mainLayout);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }
}
