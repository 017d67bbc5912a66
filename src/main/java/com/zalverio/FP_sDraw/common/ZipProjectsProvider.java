/*
 * Streams a zip archive to other apps through a pipe instead of a stored file. openFile accepts
 * one exact URI, creates a pipe and starts a thread running DispatchTask2 with the provider and
 * both pipe ends. It then hands the read end back at once. query, insert, delete and update are
 * no-ops, and the type is always application/zip.
 */
package com.zalverio.FP_sDraw.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.DispatchTask2;

public class ZipProjectsProvider extends ContentProvider
{
   public final static int defaultMode = 0;

   @Override
   public final boolean onCreate()
   {
      return true;
   }

   @Override
   public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      return null;
   }

   @Override
   public final String getType(Uri uri)
   {
      return "application/zip";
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
      // Pipes need API level 9 or later, so older systems get a FileNotFoundException before the
      // URI is even examined.
      if (Build.VERSION.SDK_INT < 9)
      {
         throw new FileNotFoundException("Could not create pipe: too old Android version");
      }

      // Exact string match, so any other path, query string or trailing character falls through to
      // the "Unknown URI" exception.
      if (uri.toString().equals("content://com.zalverio.FP_sDraw.zip_projects_provider/projects.zip"))
      {
         try
         {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // the archive is written into the pipe's write end on a background thread
            Thread thread = new Thread(new DispatchTask2(this, pipe, 28));
            thread.start();

            // The caller gets the read end immediately, and its reads block until the background
            // thread writes into pipe[1].
            return pipe[0];
         }
         catch (IOException e)
         {
            // A pipe creation failure is rethrown as FileNotFoundException because that is the
            // only checked exception openFile declares.
            throw new FileNotFoundException("Could not create pipe: " + e.getMessage());
         }
      }
      throw new FileNotFoundException("Unknown URI: " + uri);
   }
}
