/*
 * Accepts files by name suffix, with the set chosen by mode: 1 takes .png, 0 takes .jpg, .png and
 * .zip, and 2 or any other value takes .ttf or .otf fonts. The directory argument is never
 * consulted.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FilenameFilter {
    public final int mode;

    public ExtensionFilter(int mode){
        this.mode = mode;
    }

    @Override
    public final boolean accept(File dir, String filename){
        switch(mode){
            case 1:
                return filename.toLowerCase().endsWith(".png");
            case 2:
                return filename.toLowerCase().endsWith(".ttf") || filename.toLowerCase().endsWith(".otf");
            case 0:
                // Unlike the other modes this comparison is case-sensitive, so "photo.JPG" is
                // rejected here while "icon.PNG" passes mode 1.
                return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".zip");
            default:
                return filename.toLowerCase().endsWith(".ttf") || filename.toLowerCase().endsWith(".otf");
        }
    }
}
