/*
 * Serves files from the app's cache directory to other apps through content URIs, read-only, and
 * always reports PNG as the type. Both query and openFile first check that the URI string contains
 * this provider's authority prefix. They then map the URI's last path segment to a cache file
 * through resolveCacheFile. query answers with one metadata row and openFile with a read-only
 * descriptor, while insert, delete and update change nothing.
 */
package com.zalverio.FP_sDraw.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ClipboardProvider extends ContentProvider
{
   @Override
   public final boolean onCreate()
   {
      return true;
   }

   /**
    * Maps the URI's last path segment to a file inside the cache directory. Canonical paths are
    * compared, so a segment that resolves outside the cache directory gives null. The trailing
    * separator on the base path keeps a sibling such as "cache2" from matching the prefix "cache".
    * An IOException while canonicalising also gives null. The file's existence is not checked
    * here.
    */
   private File resolveCacheFile(Uri uri)
   {
      String name = uri.getLastPathSegment();
      if (name == null)
      {
         return null;
      }
      File cacheDir = getContext().getCacheDir();
      File file = new File(cacheDir, name);
      try
      {
         String basePath = cacheDir.getCanonicalPath() + File.separator;
         return file.getCanonicalPath().startsWith(basePath) ? file : null;
      }
      catch (IOException e)
      {
         return null;
      }
   }

   @Override
   public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      // getContext() is checked because resolveCacheFile reads the cache directory from it, and a
      // null context gives a null cursor.
      if (uri.toString().contains("content://com.zalverio.FP_sDraw.clipboard_provider/") && (getContext() != null))
      {
         File file = resolveCacheFile(uri);
         if (file == null)
         {
            return null;
         }

         // With no projection, the cursor carries the two standard openable columns: display name
         // and size.
         if (projection == null)
         {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
         }

         MatrixCursor cursor = new MatrixCursor(projection, 1);
         MatrixCursor.RowBuilder builder = cursor.newRow();

         // Builds exactly one row whose values follow the projection order. Any other column gets
         // null, so a caller asking for unknown columns still receives a row of the right width.
         // File.length gives 0 for a file that does not exist.
         for (String column : projection)
         {
            if (OpenableColumns.DISPLAY_NAME.equals(column))
            {
               builder.add(file.getName());
            }
            else if (OpenableColumns.SIZE.equals(column))
            {
               builder.add(file.length());
            }
            else
            {
               builder.add(null);
            }
         }
         return cursor;
      }

      return null;
   }

   @Override
   public final String getType(Uri uri)
   {
      return "image/png";
   }

   @Override
   public final Uri insert(Uri uri, ContentValues values)
   {
      return null;
   }

   @Override
   public final int delete(Uri uri, String selection, String[] selectionArgs)
   {
      return 0;
   }

   @Override
   public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      return 0;
   }

   @Override
   public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
   {
      if (uri.toString().contains("content://com.zalverio.FP_sDraw.clipboard_provider/"))
      {
         File file = resolveCacheFile(uri);
         if (file == null)
         {
            throw new FileNotFoundException("File not found: " + uri);
         }

         // Always opened read-only whatever mode is requested, and a file missing from the cache
         // surfaces here as FileNotFoundException.
         return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      }

      throw new FileNotFoundException("File not found: " + uri);
   }
}
