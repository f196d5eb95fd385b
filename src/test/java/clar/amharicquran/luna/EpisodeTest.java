/*
 * Drives the Podcast37264_Episode activity against the live AudioService and AudioCacheService
 * from Host, using a local AudioServer. It checks what the screen, menus, toasts and services show
 * as tracks stream, download, pause, seek and change. Every helper that acts on the activity ends
 * with Host.run(), so started service intents and posted main-looper work are handled before the
 * next assertion. idle() moves the main looper's clock forward to drive player progress and
 * blinking.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest
{
   private final byte[] bytes = new byte[50000];
   private AudioServer server;
   private Playlist playlist;
   private AudioService audio;
   private AudioCacheService cache;
   private ActivityController<Podcast37264_Episode> c;
   private Podcast37264_Episode a;

   @Before
   public void setUp() throws IOException
   {
      Host.reset();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // files under /slow/ send 1000 bytes, then the rest once the test releases them
      server = new AudioServer(bytes).serve("/", 200, "audio/mpeg", false).serve("/slow/", 200, "audio/mpeg", true)
         .serve("/missing/", 404, "audio/mpeg", false);
      // Track b.mp3 sits under slow/, so its download is held until release(); the cancel steps
      // depend on this.
      playlist = new Playlist.PlaylistBuilder("Podcast37264", server.url(""))
         .addTracks(new String[] { "a.mp3", "slow/b.mp3" }, new String[] { "A", "B" }, new String[] { "Da", "Db" },
            new String[] { "audio", "audio" }).build();
      // Before playback the screen shows these durations: 120 s appears as "2:00", with a seek bar
      // max of 120000 ms.
      playlist.getItem(0).durationSeconds = 300;
      playlist.getItem(1).durationSeconds = 120;
      playlist.getItem(1).date = "Sun, 05 Jan 2020 10:00:00 GMT";
      Podcast37264_PlaylistManager.setPlaylist(playlist);
      // Every data source reports 300000 ms and no preparation delay, so once a track is playing
      // it lasts five minutes whatever its durationSeconds says.
      ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(300000, 0));
      audio = Host.service(AudioService.class);
      cache = Host.service(AudioCacheService.class);
   }

   @After
   public void tearDown()
   {
      server.stop();
   }

   private String url(int i)
   {
      return playlist.getItem(i).fileUrl;
   }

   private void open(int track)
   {
      // TRACK_INDEX chooses the item shown, and setup() takes the activity through to resumed.
      c = Robolectric.buildActivity(Podcast37264_Episode.class,
         new Intent(Host.app(), Podcast37264_Episode.class).putExtra("TRACK_INDEX", track)).setup();
      a = c.get();
      Host.run();
   }

   private String text(int id)
   {
      return ((TextView) a.findViewById(id)).getText().toString();
   }

   private int shown(int id)
   {
      return a.findViewById(id).getVisibility();
   }

   private void click(int id)
   {
      a.findViewById(id).performClick();
      Host.run();
   }

   private void option(int id)
   {
      // Menu choices go straight to the handler, using a fake item that carries only the id.
      a.onOptionsItemSelected(new RoboMenuItem(id));
      Host.run();
   }

   private boolean offered(int id)
   {
      Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
      return menu.findItem(id).isVisible();
   }

   private SeekBar seekBar()
   {
      return a.findViewById(R.id.seekbar);
   }

   private void idle(long ms)
   {
      // Moves the main looper's clock forward by ms and runs everything that falls due, such as
      // position updates.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   /** Opens the context menu on the play/pause buttons; chooses the item titled choice when given, else lists the titles. */
   private String contextMenu(String choice)
   {
      // The item is clicked inside the loop, so every title is still listed after a match, and the
      // dialog is dismissed whether or not anything was chosen.
      a.openContextMenu(a.findViewById(R.id.buttons));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListView list = dialog.getListView();
      StringBuilder titles = new StringBuilder();
      for (int i = 0; i < list.getAdapter().getCount(); i++)
      {
         String title = ((MenuItem) list.getAdapter().getItem(i)).getTitle().toString();
         titles.append(titles.length() > 0 ? ", " : "").append(title);
         if (title.equals(choice))
            shadowOf(list).performItemClick(i);
      }
      dialog.dismiss();
      Host.run();
      return titles.toString();
   }

   @Test
   public void showsTheTrack()
   {
      open(1);
      assertEquals("B", text(R.id.title_text));
      assertEquals("2 of 2", text(R.id.track_text));
      assertEquals("Jan 5, 2020", text(R.id.date_text));
      assertEquals("Db", text(R.id.description_text));
      assertEquals("2:00", text(R.id.time_total));
      assertEquals(120000, seekBar().getMax());
      assertEquals("Not downloaded", text(R.id.status_text));
      assertEquals(View.GONE, shown(R.id.artist_heading));
      assertEquals(View.GONE, shown(R.id.artist_line));
      assertEquals(View.GONE, shown(R.id.artist_text));
      assertEquals(View.VISIBLE, shown(R.id.play));
      assertEquals(View.GONE, shown(R.id.pause));
   }

   @Test
   public void streamsAndFollowsThePlayer()
   {
      open(0);
      assertEquals(View.GONE, shown(R.id.date_text));
      // Before any playback the menu offers only the three ways to start.
      assertEquals("Download and play, Download, Stream", contextMenu(null));
      click(R.id.play);
      assertTrue(audio.isPlaying() && audio.isStreaming() && !audio.isFromCache());
      assertEquals(View.GONE, shown(R.id.play));
      assertEquals(View.VISIBLE, shown(R.id.pause));
      assertEquals("Streaming", text(R.id.status_text));
      assertEquals("5:00", text(R.id.time_total));
      idle(3000);
      // After three seconds of playback the clock text, the seek bar and the position saved by the
      // cache service all read 3000 ms.
      assertEquals("0:03", text(R.id.time_current));
      assertEquals(3000, seekBar().getProgress());
      assertEquals(3000, cache.getProgress(url(0)));
      assertEquals("Download and play, Download, Pause, Stop, Rewind", contextMenu(null));
      contextMenu("Stop");
      assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
      assertEquals(View.VISIBLE, shown(R.id.play));
      assertEquals("0:00", text(R.id.time_current));
      assertEquals("", text(R.id.status_text));
   }

   @Test
   public void pausesBlinksSeeksAndRewinds()
   {
      open(0);
      seekBar().setProgress(60000);
      // setProgress alone reports no user change, so the listener is called directly with fromUser
      // true, as a drag would call it.
      shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 60000, true);
      assertEquals("1:00", text(R.id.time_current));
      assertEquals(60000, cache.getProgress(url(0)));
      click(R.id.play);
      assertEquals(60000, audio.getPosition());
      idle(1000);
      click(R.id.pause);
      assertTrue(audio.isPaused());
      assertEquals(View.VISIBLE, shown(R.id.play));
      assertEquals("Paused", text(R.id.status_text));
      // Playback started at 60000 ms and ran for 1000 ms, so pausing shows "1:01".
      assertEquals("1:01", text(R.id.time_current));
      idle(500);
      // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
      // another 500 ms.
      assertEquals(View.INVISIBLE, shown(R.id.time_current));
      idle(500);
      assertEquals(View.VISIBLE, shown(R.id.time_current));
      option(R.id.rewind);
      assertEquals(0, audio.getPosition());
      assertEquals(0, seekBar().getProgress());
      // Rewind resets the player, the seek bar and the saved position together.
      assertEquals(0, cache.getProgress(url(0)));
      click(R.id.play);
      assertTrue(audio.isPlaying());
      assertEquals("Streaming", text(R.id.status_text));
      idle(1500);
      // Playing again stops the blinking; 1500 ms in, the clock shows whole seconds, so it reads
      // "0:01".
      assertEquals(View.VISIBLE, shown(R.id.time_current));
      assertEquals("0:01", text(R.id.time_current));
      option(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
      assertEquals("0:00", text(R.id.time_current));
   }

   @Test
   public void downloadModeDownloadsFirstThenPlaysTheFile()
   {
      // In DOWNLOAD mode, play fetches the file first; with storage removed it stops at a toast.
      PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      open(0);
      click(R.id.play);
      assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      click(R.id.play);
      Host.await(() -> cache.isInCache(url(0)));
      // The download does not start playback; the next press of play uses the cached file.
      assertFalse(audio.isPlaying());
      assertEquals("Downloaded", text(R.id.status_text));
      assertEquals("Play, Delete", contextMenu(null));
      click(R.id.play);
      assertTrue(audio.isPlaying() && audio.isFromCache());
      assertEquals("Playing", text(R.id.status_text));
      idle(1000);
      assertEquals("Pause, Stop, Rewind, Delete", contextMenu(null));
   }

   @Test
   public void menusDownloadCancelAndDelete()
   {
      open(0);
      assertTrue(offered(R.id.download));
      option(R.id.download);
      Host.await(() -> cache.isInCache(url(0)));
      assertEquals("Downloaded", text(R.id.status_text));
      assertFalse(offered(R.id.download));
      assertTrue(offered(R.id.delete));
      option(R.id.delete);
      Host.await(() -> !cache.isInCache(url(0)));
      assertEquals("Deleted", text(R.id.status_text));
      assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
      // This download also autoplays, so the wait ends once playback from the cached file begins.
      contextMenu("Download and play");
      Host.await(() -> audio.isPlaying());
      assertTrue(audio.isFromCache());

      // newIntent switches the same activity to track 1, whose gated path keeps the download in
      // DOWNLOADING long enough to cancel it.
      c.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
      contextMenu("Download");
      Host.await(() -> cache.getStatus(url(1)) == CacheItem.CacheState.DOWNLOADING);
      assertTrue(offered(R.id.cancel_download));
      assertEquals("Cancel download", contextMenu(null));
      option(R.id.cancel_download);
      // The server is released after cancelling so the held handler ends; the status must still
      // come out as CANCELLED.
      server.release();
      Host.await(() -> cache.getStatus(url(1)) == CacheItem.CacheState.CANCELLED);
      assertEquals("Cancelled", text(R.id.status_text));
      assertTrue(offered(R.id.download));
      // Pointing track 1 at the 404 path makes the next download fail, and the HTTP status reaches
      // the status line.
      playlist.getItem(1).fileUrl = server.url("/missing/b.mp3");
      option(R.id.download);
      Host.await(() -> cache.getStatus(url(1)) == CacheItem.CacheState.ERROR);
      assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
   }

   @Test
   public void sharesAndOpensPreferences()
   {
      open(1);
      option(R.id.share);
      Intent sent = shadowOf(Host.app()).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("text/plain", sent.getType());
      // The shared text combines the title, the formatted date and the file URL.
      assertEquals("Listening to B (Jan 5, 2020) " + url(1), sent.getStringExtra(Intent.EXTRA_TEXT));
      option(R.id.preferences);
      assertEquals(PodcastPreferences.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void followsTrackChangesGoesToCurrentAndKeepsTrackOnRecreation()
   {
      open(0);
      click(R.id.play);
      // Track 0 plays for 300000 ms, as set by the media info provider, so 301000 ms carries
      // playback into track 2, and the screen follows it.
      idle(301000);
      assertEquals("2 of 2", text(R.id.track_text));
      assertTrue(audio.isPlaying());
      assertEquals(url(1), audio.getCurrentItem().fileUrl);
      assertEquals(View.VISIBLE, shown(R.id.pause));
      idle(300000);
      // Track 2 also lasts 300000 ms, and because it is the last item, playback stops when it
      // ends.
      assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
      assertEquals(View.VISIBLE, shown(R.id.play));
      c.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
      assertEquals("1 of 2", text(R.id.track_text));
      // Showing track 1 while track 2 is current offers a way back to the current track.
      assertTrue(offered(R.id.goto_current_track));
      option(R.id.goto_current_track);
      assertEquals("2 of 2", text(R.id.track_text));
      // The recreated activity still shows track 2.
      c.recreate();
      a = c.get();
      Host.run();
      assertEquals("2 of 2", text(R.id.track_text));
      // Making the player throw on track 2's URL turns the next play into an error, with playback
      // stopped.
      ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException());
      click(R.id.play);
      assertEquals("Error", text(R.id.status_text));
      assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
   }

   @Test
   public void keepsTheCurrentTrackWhenThePlaylistIsReloadedOrExpanded()
   {
      open(0);
      click(R.id.play);
      // m is the playlist manager's action prefix and x is the prefix of its extras.
      String m = Podcast37264_PlaylistManager.getActionPrefix(), x = "clar.amharicquran.luna.PlaylistManager.extra.";
      // Saving to p.dat and then loading it gives a new Playlist instance; the wait ends once the
      // manager holds that instance.
      Host.app().startService(new Intent(m + "action.SAVE", null, Host.app(), Podcast37264_PlaylistManager.class)
         .putExtra(x + "FILENAME", "p.dat"));
      Host.app().startService(Podcast37264_PlaylistManager.createLoadIntent(Host.app(), "p.dat"));
      Host.await(() -> Podcast37264_PlaylistManager.getPlaylist() != playlist);
      Playlist loaded = Podcast37264_PlaylistManager.getPlaylist();
      // The audio service picks up the reloaded playlist and keeps track 0 current and playing.
      assertSame(loaded, audio.getPlaylist());
      assertEquals(0, loaded.getCurrentIndex());
      assertEquals(AudioService.PlaybackState.Playing, loaded.state);
      // Expanding from the resource arrays replaces the playlist again; the current item stays at
      // index 0, still marked current and still playing.
      Host.app().startService(new Intent(m + "action.EXPAND", null, Host.app(), Podcast37264_PlaylistManager.class)
         .putExtra(x + "FILES_RES_ID", R.array.podcast37264_files).putExtra(x + "TITLES_RES_ID", R.array.podcast37264_titles)
         .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.podcast37264_descriptions)
         .putExtra(x + "TRACK_TYPES_RES_ID", R.array.podcast37264_track_types));
      Host.await(() -> Podcast37264_PlaylistManager.getPlaylist() != loaded);
      Playlist expanded = audio.getPlaylist();
      assertSame(Podcast37264_PlaylistManager.getPlaylist(), expanded);
      assertEquals(0, expanded.getCurrentIndex());
      assertTrue(expanded.getItem(0).isCurrent());
      assertEquals(AudioService.PlaybackState.Playing, expanded.state);
   }
}
