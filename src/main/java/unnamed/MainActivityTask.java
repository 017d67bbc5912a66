/*
 * Performs one deferred action with a Uri on MainActivity, chosen by kind. 0 opens the Uri as a
 * gallery image, 1 switches the drawing core to an ImageInserter for it, and any other value
 * imports it as a font file. Failures are logged and swallowed. Kinds 0 and 1 also catch
 * OutOfMemoryError, while the font import catches only Exception.
 */
package unnamed;

import android.net.Uri;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final int kind;

    public MainActivityTask(final MainActivity activity, final Uri uri, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Uri uri = this.uri;
        final MainActivity activity = this.activity;
        switch (kind) {
        case 0: {
            final File tmpPdfFile = MainActivity.tmpPdfFile;
            try {
                activity.openGalleryImage(uri);
            }
            catch (OutOfMemoryError error) {
                Logger.error(error);
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
            return;
        }
        case 1: {
            final File tmpPdfFile2 = MainActivity.tmpPdfFile;
            try {
                final ImageInserter core = new ImageInserter(activity.core, uri);
                // Captured before setInstrument, so nextTool holds the instrument that was active
                // before the inserter took over.
                core.nextTool = activity.core.activeInstrument;
                activity.core.setInstrument(core);
            }
            catch (OutOfMemoryError error2) {
                Logger.error(error2);
            }
            catch (Exception ex2) {
                Logger.error(ex2);
            }
            return;
        }
        default: {
            File tmpPdfFile3 = MainActivity.tmpPdfFile;
            try {
                activity.importFontFile(uri);
            }
            catch (Exception ex3) {
                Logger.error(ex3);
            }
        }
        }
    }
}
