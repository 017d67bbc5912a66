/*
 * Describes one font file with its weight and italic flag, and turns it into a Typeface. A missing
 * file or a failure to load it yields the default Typeface, and only the failure is logged. Weight
 * is reduced to bold or not when choosing the style.
 */
package unnamed;

import android.graphics.Typeface;
import android.util.Log;

import java.io.File;

public final class FontVariant
    {
        public File file;
        public int weight;
        public boolean italic;
        public boolean synthetic = false;

    /**
     * Create Typeface for this variant.
     * Applies the bold/italic style derived from weight and italic flag.
     */
    public final Typeface createTypeface()
    {
        if(file == null || !file.exists())
        {
            return Typeface.DEFAULT;
        }

        try
        {
            Typeface base = Typeface.createFromFile(file);
            int style = Typeface.NORMAL;

            if(italic)
            {
                // Weight 700 or more counts as bold: 700 with italic gives BOLD_ITALIC, while 600
                // gives plain ITALIC.
                if(weight >= 700)
                {
                    style = Typeface.BOLD_ITALIC;
                }
                else style = Typeface.ITALIC;
            }
            else
            {
                if(weight >= 700)
                {
                    style = Typeface.BOLD;
                }
            }

            return Typeface.create(base, style);
        }
        catch(Exception e)
        {
            Log.e("FontUtils", "Cannot create Typeface from file: " + file, e);
        }

        return Typeface.DEFAULT;
    }

    @Override
    public final String toString()
    {
        return "FontVariant{" +
                "file='" + file + '\'' +
                ", weight=" + weight +
                ", italic=" + italic +
                '}';
    }
}
