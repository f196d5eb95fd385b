/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves a playlist, all as queued background jobs selected by the intent action in onHandleIntent.
 * Each job moves a PlaylistStatus through setStatus, which persists it in private preferences so
 * readStatus, isLoading, isExpanding and isSaving can answer from any ContextWrapper. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, marking the running file or
 * builder cancelled so the worker stops and reports it.
 */
package clar.amharicquran.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, expanding and saving playlists.
 */

public class Podcast37264_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives a single service instance and is shared with getPlaylist and
    * setPlaylist. LOAD and EXPAND replace it on success; EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread in onHandleIntent writes it while onDestroy on the main
    * thread reads it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Kept in a field, not a local, so onStartCommand and onDestroy can cancel the running
    * expansion from the main thread.
    */
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * Holds the file of the current load or save so a cancel on the main thread can flip its state
    * while the worker reads or writes it.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks
    * it before building.
    */
   private volatile boolean cancelled;

   public Podcast37264_PlaylistManager()
   {
      super("Podcast37264_PlaylistManager");
   }

   /**
    * Builds an intent to load the playlist from the given file.
    * The intent can be passed to the startService() method to initiate loading the playlist
    * in the background and broadcast its completion when loaded.
    * Use the completion broadcast to load the tracks from the playlist in the receiving activity.
    * @param packageContext The package context
    * @param fileName The path of the playlist file
    * @return The intent to pass to the IntentService to load the tracks in background
    */
   static Intent createLoadIntent(Context packageContext, String fileName)
   {
      Intent intent = new Intent("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.LOAD", null,
              packageContext, Podcast37264_PlaylistManager.class);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", fileName);
      // a max age of 0 accepts the playlist file whatever its age
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a Playlist only when the file read succeeds and is fresh enough. A maxAgeMillis of
    * zero or less skips the age test. On a cancelled or FAILED read it returns null and leaves the
    * status as the caller set it, normally LOADING.
    */
   private Playlist loadPlaylist(String path, long maxAgeMillis)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // The time is taken before the load, so a slow read does not add to the file's age.
            long timestamp = System.currentTimeMillis();
            playlistFile.load(this, path);
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED)
            {
               long lastModified = playlistFile.lastModified;
               long fileAge = timestamp - lastModified;
               // Example: with a max age of one day (86,400,000 ms) and a file modified two hours
               // ago, fileAge is 7,200,000, so the playlist is FRESH. A lastModified in the future
               // gives a negative age, which counts as STALE unless the max age is zero or less.
               if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                  // file is fresh enough to be used
                  playlist = new Playlist(playlistFile, this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told of the new playlist before it is returned to
                  // onHandleIntent and published.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file is reported as NOT_FOUND. Other I/O errors become ERROR_LOADING; both
            // return null.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so components outside the service can query it. It
    * gives UNKNOWN if nothing was ever stored. The stored name must match a PlaylistStatus
    * constant for valueOf.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
              "clar.amharicquran.luna.Podcast37264.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(name);
      }
      return result;
   }

   public static String getActionPrefix() {
      return "clar.amharicquran.luna.Podcast37264.PlaylistManager.";
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED. A null playlist, a
    * null or empty name, or an I/O error all end in ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null) {
            return;
         }
         try {
            playlistFile.state = Playlist.PlaylistFile.LoadState.WRITING;
            DataOutputStream out = null;
            try {
               // openFileOutput creates or replaces the named file in the app's private files
               // directory.
               out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
               playlistFile.write(out);
               playlistFile.state = Playlist.PlaylistFile.LoadState.SAVED;
            } catch (IOException e) {
               playlistFile.state = Playlist.PlaylistFile.LoadState.FAILED;
               // Rethrown so the outer catch skips the success broadcast and falls through to the
               // error path.
               throw e;
            } finally {
               if (out != null) {
                  // Flush sits in its own try so close still runs if flushing throws.
                  try {
                     out.flush();
                  } finally {
                     out.close();
                  }
               }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
            // Returning here keeps a successful save from reaching the error status below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * Keeps the in-memory field and the preference in step. commit writes synchronously, so
    * readStatus from another component sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;

      // save status in preferences
      SharedPreferences prefs = getSharedPreferences("clar.amharicquran.luna.Podcast37264.PlaylistManager",
              Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Copies the current status field into the broadcast, so callers must call setStatus before
    * this to report the right reason.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null) intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", fileName);
      if (playlistId != null) intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading, and isSaving counts it as saving too, so both report true while
    * an expansion runs.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this service goes through this manager, so it must exist before
      // onHandleIntent runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A file mid-read or mid-write is marked CANCELLED unless a save is in progress, so a save
      // is allowed to finish. A pending or running expansion is cancelled in either case.
      if (status != PlaylistStatus.SAVING && playlistFile != null &&
              (playlistFile.state == Playlist.PlaylistFile.LoadState.READING ||
                      playlistFile.state == Playlist.PlaylistFile.LoadState.WRITING)) {
         playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistExpander != null &&
              (playlistExpander.expansionState == Playlist.PlaylistBuilder.ExpansionState.RUNNING ||
                      playlistExpander.expansionState == Playlist.PlaylistBuilder.ExpansionState.PENDING)) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the IntentService worker thread, one intent at a time, in arrival order.
      if (intent == null) return;
      String action = intent.getAction();
      if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.LOAD".equals(action))
      {
         Playlist playlist;
         setStatus(PlaylistStatus.LOADING);
         String fileName = intent.getStringExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME");
         // If the extra is missing, the max age is one day. createLoadIntent always sets 0.
         long maxAge = intent.getLongExtra("clar.amharicquran.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
         if (fileName != null && !"".equals(fileName))
         {
            playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result, so a cancelled job reports
            // CANCELLED_LOADING even if a playlist was built.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
               return;
            }
            if (playlist != null) {
               if (playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Published before the broadcast so a receiver calling getPlaylist gets the new
                  // playlist.
                  currentPlaylist = playlist;
                  broadcast.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", fileName);
                  broadcast.putExtra("clar.amharicquran.luna.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               Intent broadcast = new Intent();
               broadcast.setAction("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The status explains the failure: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when
               // the file read was cancelled or failed without an exception.
               broadcast.putExtra("clar.amharicquran.luna.PlaylistManager.extra.STATUS", status.name());
               broadcast.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", fileName);
               broadcastManager.sendBroadcast(broadcast);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
         }
      }
      else if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.EXPAND".equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist playlist, sourcePlaylist;
         // Expansion always starts from whatever playlist was last loaded, expanded or set.
         sourcePlaylist = currentPlaylist;
         if (sourcePlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = sourcePlaylist.playlistId;
         // Each id defaults to 0, so callers must supply all four array resources for
         // getStringArray to find them.
         int filesResId = intent.getIntExtra("clar.amharicquran.luna.PlaylistManager.extra.FILES_RES_ID", 0);
         int titlesResId = intent.getIntExtra("clar.amharicquran.luna.PlaylistManager.extra.TITLES_RES_ID", 0);
         int descriptionsResId = intent.getIntExtra("clar.amharicquran.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         int trackTypesResId = intent.getIntExtra("clar.amharicquran.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         String fileName = intent.getStringExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME");
         // A null file name passes this test; savePlaylist then reports ERROR_SAVING for it.
         boolean saveAfterExpanding = !"".equals(fileName)
                 && intent.getBooleanExtra("clar.amharicquran.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.playlistId);
            return;
         }
         else
         {
            playlist = null;
            if (sourcePlaylist != null)
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // The builder takes the source playlist's id, folder and metadata, then appends
                  // the resource tracks before building.
                  playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.folder);
                  if (playlistExpander != null)
                  {
                     String[] fileNames = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     playlistExpander.title = sourcePlaylist.title;
                     playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                     playlistExpander.description = sourcePlaylist.description;
                     playlistExpander.sourceFile = sourcePlaylist.sourceFile;
                     playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                  }
               }
            }
         }
         // A cancel from onStartCommand during addTracks or build is reported as
         // CANCELLED_EXPANDING, not as success.
         if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (playlist != null) { // expanded playlist
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (playlist != null)
            {
               Intent broadcast = new Intent();
               broadcast.setAction("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The expanded playlist replaces the source before the broadcast, so a later SAVE
               // writes the expanded one.
               currentPlaylist = playlist;
               broadcast.putExtra("clar.amharicquran.luna.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
               broadcastManager.sendBroadcast(broadcast);
               if (saveAfterExpanding)
               {
                  // When asked, the save runs in the same job, so PLAYLIST_SAVED or an error
                  // follows the PLAYLIST_EXPANDED broadcast.
                  savePlaylist(playlist, fileName);
                  return; // finished saving the expanded playlist
               }
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
      }
      else if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.SAVE".equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever playlist is current when this intent reaches the queue, which may be
         // null.
         savePlaylist(currentPlaylist, intent.getStringExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME"));
      }
      else if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.CANCEL".equals(action))
      {
         // cancelling is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread before the intent is queued. This lets CANCEL reach a job still
    * running on the worker thread, which a queued intent could only reach after that job finished.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // Stopping triggers onDestroy, which also cancels any file or builder still active.
            stopSelf();
         }
      }
      // The CANCEL intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
