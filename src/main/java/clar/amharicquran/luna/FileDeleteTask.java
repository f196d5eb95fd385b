/*
 * Runs File.delete over the given paths on a background thread and gives the combined result to an
 * optional callback on the main thread.
 */
package clar.amharicquran.luna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback whether every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface FileDeleteCallback
   {
      void onDeleted(boolean success);
   }

   private final FileDeleteCallback callback;

   public FileDeleteTask(FileDeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean success = true;
      for (String path : paths)
      {
         // Every path is tried, even after a failure.
         success &= new File(path).delete();
      }
      // True only when every delete returned true, and true when there are no paths. A missing
      // file or a non-empty directory counts as a failure.
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      if (callback != null)
      {
         callback.onDeleted(success);
      }
   }
}
