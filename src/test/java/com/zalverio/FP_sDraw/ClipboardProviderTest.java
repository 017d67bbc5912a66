/*
 * Checks, under Robolectric, that the clipboard content provider returns a file written to the app
 * cache directory byte for byte. It also checks that a query whose path climbs out of the cache
 * through an encoded ".." returns null.
 */
package com.zalverio.FP_sDraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.zalverio.FP_sDraw.common.ClipboardProvider;

@RunWith(RobolectricTestRunner.class)
public class ClipboardProviderTest
{
   @Test
   public void servesCacheFilesAndRefusesOthers() throws Exception
   {
      // Registers the provider under this authority so the resolver can route the content URIs
      // below to it.
      Robolectric.setupContentProvider(ClipboardProvider.class, "com.zalverio.FP_sDraw.clipboard_provider");
      Context context = RuntimeEnvironment.getApplication();
      byte[] data = { 1, 2, 3, 4 };
      try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "copy.png")))
      {
         out.write(data);
      }
      // The test expects the "cache" segment to map to getCacheDir(), so this URI names the file
      // written above.
      Uri uri = Uri.parse("content://com.zalverio.FP_sDraw.clipboard_provider/cache/copy.png");
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      try (InputStream in = context.getContentResolver().openInputStream(uri))
      {
         read.write(in.readAllBytes());
      }
      assertArrayEquals(data, read.toByteArray());
      // "%2F" is an encoded slash, so the last segment decodes to "../shared_prefs", which leaves
      // the cache directory.
      assertNull(context.getContentResolver().query(
            Uri.parse("content://com.zalverio.FP_sDraw.clipboard_provider/cache/..%2Fshared_prefs"), null, null, null, null));
   }
}
