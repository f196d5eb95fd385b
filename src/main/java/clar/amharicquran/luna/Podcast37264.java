/*
 * Starts the playlist manager's load of the saved playlist file and waits for its local broadcast.
 * A NOT_LOADED answer makes it hand the manager an empty playlist and ask it to expand the bundled
 * episode arrays and save the result. A LOADED or EXPANDED answer opens the episode screen with
 * the requested track index and finishes. The receiver is registered before the load starts and
 * removed in onDestroy.
 */
package clar.amharicquran.luna;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The launcher: it readies the podcast's playlist, from its saved file or else from the bundled
 * episodes, then opens the episode screen.
 */
public class Podcast37264 extends Activity
{
   /**
    * The same name serves for loading and for saving after expansion, so the first start's save is
    * what later starts load.
    */
   static final String PLAYLIST_FILE = "Podcast37264_playlist.dat";

   private LocalBroadcastManager broadcastManager;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // The filter admits only three actions, so LOADED and EXPANDED both fall through to
         // opening the episode.
         if ("clar.amharicquran.luna.Podcast37264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandBundledEpisodes();
         }
         else
         {
            openEpisode();
         }
      }
   };

   /**
    * A PendingIntent that makes AudioService play the given track of the playlist.
    */
   static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
   {
      Intent intent = new Intent("clar.amharicquran.luna.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
      intent.putExtra("clar.amharicquran.luna.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 2);
      intent.putExtra("clar.amharicquran.luna.extra.TITLE", title);
      // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
      // request code and intent, so callers need distinct request codes, for example from
      // UniqueIds.next, to keep several tracks apart. FLAG_IMMUTABLE stops senders from filling in
      // extras.
      return PendingIntent.getService(context, requestCode, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      String prefix = Podcast37264_PlaylistManager.getActionPrefix();
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before startService, so the manager's answer cannot arrive before a receiver
      // exists.
      broadcastManager.registerReceiver(playlistReceiver, filter);
      startService(Podcast37264_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
   }

   @Override
   protected void onDestroy()
   {
      broadcastManager.unregisterReceiver(playlistReceiver);
      super.onDestroy();
   }

   /**
    * The bundled episodes are expanded from an empty playlist whose folder is the base URL of
    * their files, and saved, so the next start loads them from the file.
    */
   private void expandBundledEpisodes()
   {
      // Built with no tracks; only its id and folder are set, and the EXPAND request below names
      // the arrays that hold the tracks.
      Podcast37264_PlaylistManager.setPlaylist(
              new Playlist.PlaylistBuilder("Podcast37264", getString(R.string.Podcast37264_folder)).build());
      Intent intent = new Intent(Podcast37264_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
              Podcast37264_PlaylistManager.class);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILES_RES_ID", R.array.podcast37264_files);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.TITLES_RES_ID", R.array.podcast37264_titles);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.podcast37264_descriptions);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.podcast37264_track_types);
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // Saves to PLAYLIST_FILE after expanding, so the next launch takes the LOADED path instead.
      intent.putExtra("clar.amharicquran.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   private void openEpisode()
   {
      Intent intent = new Intent(this, Podcast37264_Episode.class);
      // Passes on the launching intent's TRACK_INDEX, or track 0 when it is absent.
      intent.putExtra("TRACK_INDEX", getIntent().getIntExtra("TRACK_INDEX", 0));
      startActivity(intent);
      // finish drops the launcher from the back stack, so Back from the episode screen does not
      // return here.
      finish();
   }
}
