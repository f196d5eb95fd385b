/*
 * Exercises the playlist manager service through its intents: tests start LOAD, EXPAND, SAVE or
 * CANCEL intents, and setUp registers one list that collects every broadcast the service sends, in
 * arrival order. send starts intents and blocks until the n-th broadcast has come, so broadcast
 * numbers count across a whole test. Playlists are written to app-private files in the
 * PlaylistFile format and read back through the service. After each step the test checks the
 * static current playlist and the stored status.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Action and broadcast names are built on P, extra keys on X. The two prefixes differ in more
    * than their last segment, so a key built on the wrong one will not match.
    */
   private static final String P = "clar.amharicquran.luna.Podcast37264.PlaylistManager.";
   private static final String X = "clar.amharicquran.luna.PlaylistManager.extra.";
   private Application app;
   /**
    * Cumulative for the whole test and never cleared. Tests index it from 0, and its size is the
    * count that send waits on.
    */
   private List<Intent> got;

   @Before
   public void setUp()
   {
      Host.reset();
      app = RuntimeEnvironment.getApplication();
      Host.service(Podcast37264_PlaylistManager.class);
      // Error broadcasts land in the same ordered list as successes, so a failing request still
      // advances the count that send waits on.
      got = Host.received(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
            P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
   }

   /**
    * Builds a bare action intent addressed to the service, with only the file name extra. That
    * name may be null or empty, as the cancel and no-name tests pass.
    */
   private Intent intent(String action, String fileName)
   {
      return new Intent(P + "action." + action, null, app, Podcast37264_PlaylistManager.class)
            .putExtra(X + "FILENAME", fileName);
   }

   /** Starts the intents and returns the n-th broadcast (from 1) once it has come. */
   private Intent send(int n, Intent... intents)
   {
      for (Intent i : intents)
      {
         app.startService(i);
      }
      // Because got is never cleared, n must count every broadcast since setUp. For example, the
      // reload in expandResolvesTheTracksAndSaves waits for 3 because the expand already produced
      // 2.
      Host.await(() -> got.size() >= n);
      return got.get(n - 1);
   }

   private void assertBroadcast(Intent b, String action, String status)
   {
      assertEquals(P + "broadcast." + action, b.getAction());
      assertEquals(status, b.getStringExtra(X + "STATUS"));
   }

   /**
    * Has an id and a folder but no tracks; an EXPAND fills the tracks in from resource arrays.
    */
   private Playlist source()
   {
      return new Playlist.PlaylistBuilder("Podcast37264", app.getString(R.string.Podcast37264_folder)).build();
   }

   /**
    * Writes in the same binary format the service loads. try-with-resources closes the stream, so
    * the file is complete before any load starts.
    */
   private void write(String name, Playlist p) throws IOException
   {
      try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE)))
      {
         new Playlist.PlaylistFile(p).write(out);
      }
   }

   /**
    * A one-track playlist. The load test expects its file URL to be the folder joined to the file
    * name, "/sdcard/one/a.mp3", and the track type to be kept as given.
    */
   private Playlist onePlaylist()
   {
      return new Playlist.PlaylistBuilder("One", "/sdcard/one").addTracks(new String[] {"a.mp3"},
            new String[] {"A"}, new String[] {"about A"}, new String[] {"stream"}).build();
   }

   @Test
   public void loadMakesTheFilesPlaylistCurrent() throws IOException
   {
      write("load.dat", onePlaylist());
      Intent b = send(1, Podcast37264_PlaylistManager.createLoadIntent(app, "load.dat"));
      assertEquals(P + "broadcast.PLAYLIST_LOADED", b.getAction());
      assertEquals("One", b.getStringExtra(X + "PLAYLIST_ID"));
      Playlist p = Podcast37264_PlaylistManager.getPlaylist();
      assertEquals("/sdcard/one/a.mp3", p.getItem(0).fileUrl);
      assertEquals("stream", p.getItem(0).trackType);
      assertEquals(PlaylistStatus.FRESH, Podcast37264_PlaylistManager.readStatus(app));
      assertFalse(Podcast37264_PlaylistManager.isLoading(app));
   }

   @Test
   public void expandResolvesTheTracksAndSaves()
   {
      Podcast37264_PlaylistManager.setPlaylist(source());
      // Four string-array resource ids supply parallel arrays for the tracks. SAVE_AFTER_EXPANDING
      // makes the service also save to expanded.dat, so two broadcasts are expected, EXPANDED
      // first and SAVED second.
      Intent expand = intent("EXPAND", "expanded.dat")
            .putExtra(X + "FILES_RES_ID", R.array.podcast37264_files)
            .putExtra(X + "TITLES_RES_ID", R.array.podcast37264_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.podcast37264_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.podcast37264_track_types)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);
      assertEquals(P + "broadcast.PLAYLIST_SAVED", send(2, expand).getAction());
      assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
      assertEquals("Podcast37264", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
      assertEquals(PlaylistStatus.SAVED, Podcast37264_PlaylistManager.readStatus(app));
      Playlist p = Podcast37264_PlaylistManager.getPlaylist();
      assertEquals(3, p.size());
      assertEquals("https://example.com/audio/episode2.mp3", p.getItem(1).fileUrl);
      assertEquals("Al-Baqarah", p.getItem(1).title);
      assertEquals("Surah 2, The Cow", p.getItem(1).description);
      assertEquals("audio", p.getItem(1).trackType);

      // Loading the file that the expand saved shows that the expanded playlist round-trips
      // through disk.
      Podcast37264_PlaylistManager.setPlaylist(null);
      send(3, Podcast37264_PlaylistManager.createLoadIntent(app, "expanded.dat"));
      Playlist loaded = Podcast37264_PlaylistManager.getPlaylist();
      assertEquals(3, loaded.size());
      assertEquals(p.getItem(2).fileUrl, loaded.getItem(2).fileUrl);
      assertEquals(p.getItem(2).title, loaded.getItem(2).title);
   }

   @Test
   public void saveWritesWhatALaterLoadGivesBack()
   {
      Playlist p = onePlaylist();
      AudioItem a = p.getItem(0);
      // These fields are set by hand after building, so the round trip also covers fields the
      // builder does not fill.
      a.date = "Mon, 01 Jan 2024";
      a.artist = "Reciter";
      a.album = "Quran";
      a.durationSeconds = 75;
      Podcast37264_PlaylistManager.setPlaylist(p);
      assertEquals("saved.dat", send(1, intent("SAVE", "saved.dat")).getStringExtra(X + "FILENAME"));
      assertFalse(Podcast37264_PlaylistManager.isSaving(app));

      send(2, Podcast37264_PlaylistManager.createLoadIntent(app, "saved.dat"));
      AudioItem b = Podcast37264_PlaylistManager.getPlaylist().getItem(0);
      // Joins seven string fields on each side so one assertion compares them all; the duration is
      // checked on its own because it is a number.
      assertEquals(a.fileUrl + a.title + a.description + a.date + a.artist + a.album + a.trackType,
            b.fileUrl + b.title + b.description + b.date + b.artist + b.album + b.trackType);
      assertEquals(75, b.durationSeconds);
   }

   @Test
   public void cancelStopsLaterLoadsAndExpansions() throws IOException
   {
      write("cancel.dat", onePlaylist());
      // The cancel is not waited on, and the first broadcast collected belongs to the load, so the
      // cancel itself sends none of the five tracked actions. Its effect lasts past one request,
      // because the expand that follows is refused too.
      app.startService(intent("CANCEL", null));
      Intent b = send(1, Podcast37264_PlaylistManager.createLoadIntent(app, "cancel.dat"));
      assertBroadcast(b, "ERROR", "CANCELLED_LOADING");
      assertNull(Podcast37264_PlaylistManager.getPlaylist());

      Playlist source = source();
      Podcast37264_PlaylistManager.setPlaylist(source);
      assertBroadcast(send(2, intent("EXPAND", "x.dat")), "ERROR", "CANCELLED_EXPANDING");
      // assertSame shows that a cancelled expand leaves the very same playlist object in place.
      assertSame(source, Podcast37264_PlaylistManager.getPlaylist());
   }

   @Test
   public void loadReportsMissingStaleAndUnreadableFiles() throws IOException
   {
      assertBroadcast(send(1, Podcast37264_PlaylistManager.createLoadIntent(app, "none.dat")),
            "PLAYLIST_NOT_LOADED", "NOT_FOUND");

      write("old.dat", onePlaylist());
      // The file is made an hour old (3,600,000 ms), and the intent allows at most 60,000 ms, so
      // it is reported STALE. createLoadIntent is not used here because the max-age extra has to
      // be added.
      app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 3600000L);
      Intent stale = intent("LOAD", "old.dat").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
      assertBroadcast(send(2, stale), "PLAYLIST_NOT_LOADED", "STALE");

      // These bytes are not in the PlaylistFile format, so the load reports ERROR_LOADING. The
      // null check confirms that no failed load in this test set a playlist.
      try (FileOutputStream out = app.openFileOutput("junk.dat", Context.MODE_PRIVATE))
      {
         out.write("not a playlist".getBytes());
      }
      assertBroadcast(send(3, Podcast37264_PlaylistManager.createLoadIntent(app, "junk.dat")),
            "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
      assertNull(Podcast37264_PlaylistManager.getPlaylist());
   }

   @Test
   public void expandWithNoPlaylistAndSaveWithNoNameFail()
   {
      // setUp reset everything and no playlist was set, so the expand has nothing to work on.
      assertBroadcast(send(1, intent("EXPAND", "x.dat")), "ERROR", "ERROR_EXPANDING");
      Podcast37264_PlaylistManager.setPlaylist(onePlaylist());
      // An empty file name fails the save. The failure is both broadcast and kept as the stored
      // status.
      assertBroadcast(send(2, intent("SAVE", "")), "ERROR", "ERROR_SAVING");
      assertEquals(PlaylistStatus.ERROR_SAVING, Podcast37264_PlaylistManager.readStatus(app));
   }
}
