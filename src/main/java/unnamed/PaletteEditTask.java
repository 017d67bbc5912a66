/*
 * Edits the brush or background colour palette stored in AppSettings, then makes the settings
 * screen re-apply that palette. Actions 0 to 2 edit the brush palette, and 3 with any higher value
 * edit the background palette. Actions 0 and 3 insert a copy of the colour at index right after
 * it, and 1 and 4 overwrite index with the current colour. Action 2 and the default branch delete
 * index unless it is the palette's only colour. In every action index must lie from 0 to
 * palette.length - 1.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class PaletteEditTask implements Runnable {
   public final int action;
   public final SettingsScreen screen;
   public final int index;

   private void launch() {
      switch (action) {
         case 0: {
            int[] palette = AppSettings.getBrushPalette();
            int length = palette.length + 1;
            int[] updated = new int[length];
            // Slot index is copied and then repeated at index + 1, with later colours shifted one
            // place right. For example, [A, B, C] with index 1 becomes [A, B, B, C].
            for (int i = 0; i < length; i++) {
               if (i <= index) {
                  updated[i] = palette[i];
               } else {
                  updated[i] = palette[i - 1];
               }
            }
            AppSettings.setBrushPalette(updated);
            screen.applyBrushPalette();
            return;
         }
         case 1: {
            int color = AppSettings.getBrushColor();
            int[] palette = AppSettings.getBrushPalette();
            palette[index] = color;
            AppSettings.setBrushPalette(palette);
            screen.applyBrushPalette();
            return;
         }
         case 2: {
            int[] palette = AppSettings.getBrushPalette();
            // The brush palette reports the last-colour error as a toast, while the background
            // branch below uses showMessage.
            if (palette.length == 1) {
               Logger.showToast(R.string.settings_palette_edit_delete_lasterror, screen);
            } else {
               int length = palette.length - 1;
               int[] updated = new int[length];
               // Colours after index shift one place left. For example, [A, B, C] with index 1
               // becomes [A, C].
               for (int i = 0; i < length; i++) {
                  if (i < index) {
                     updated[i] = palette[i];
                  } else {
                     updated[i] = palette[i + 1];
                  }
               }
               AppSettings.setBrushPalette(updated);
               screen.applyBrushPalette();
            }
            return;
         }
         case 3: {
            int[] palette = AppSettings.getBackgroundPalette();
            int length = palette.length + 1;
            int[] updated = new int[length];
            for (int i = 0; i < length; i++) {
               if (i <= index) {
                  updated[i] = palette[i];
               } else {
                  updated[i] = palette[i - 1];
               }
            }
            AppSettings.setBackgroundPalette(updated);
            screen.applyBackgroundPalette();
            return;
         }
         case 4: {
            int[] palette = AppSettings.getBackgroundPalette();
            // The background colour is made opaque with toOpaque before it is stored.
            palette[index] = Utils.toOpaque(AppSettings.getBackgroundColor());
            AppSettings.setBackgroundPalette(palette);
            screen.applyBackgroundPalette();
            return;
         }
         default: {
            int[] palette = AppSettings.getBackgroundPalette();
            if (palette.length == 1) {
               Logger.showMessage(screen, screen.getString(R.string.settings_palette_edit_delete_lasterror));
            } else {
               int length = palette.length - 1;
               int[] updated = new int[length];
               for (int i = 0; i < length; i++) {
                  if (i < index) {
                     updated[i] = palette[i];
                  } else {
                     updated[i] = palette[i + 1];
                  }
               }
               AppSettings.setBackgroundPalette(updated);
               screen.applyBackgroundPalette();
            }
            return;
         }
      }
   }

   public PaletteEditTask(SettingsScreen screen, int index, int action) {
      this.action = action;
      this.screen = screen;
      this.index = index;
   }

   @Override
   public final void run() {
      this.launch();
   }
}
