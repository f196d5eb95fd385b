/*
 * Drives the launcher activity with a track index and returns the activity it starts next, once
 * the launcher is finishing. From a reset state the launcher must ready the playlist, forward the
 * index to the episode screen and write PLAYLIST_FILE.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
   private Intent launch(int track)
   {
      Activity launcher = Robolectric.buildActivity(Podcast37264.class,
            new Intent(Host.app(), Podcast37264.class).putExtra("TRACK_INDEX", track)).setup().get();
      Host.await(() -> launcher.isFinishing());
      return shadowOf(Host.app()).getNextStartedActivity();
   }

   @Test
   public void readiesThePlaylistThenOpensTheEpisodeScreen()
   {
      Host.reset();
      Intent first = launch(0);
      assertEquals(Podcast37264_Episode.class.getName(), first.getComponent().getClassName());
      assertEquals(0, first.getIntExtra("TRACK_INDEX", -1));
      assertEquals("https://example.com/audio/episode1.mp3", Podcast37264_PlaylistManager.getPlaylist().getItem(0).fileUrl);
      Host.await(() -> Host.app().getFileStreamPath(Podcast37264.PLAYLIST_FILE).exists());

      // Clearing the in-memory playlist makes the second launch bring it back. Three items and
      // FRESH status match what a load from file reports in PlaylistManagerTest.
      Podcast37264_PlaylistManager.setPlaylist(null);
      assertEquals(2, launch(2).getIntExtra("TRACK_INDEX", -1));
      assertEquals(3, Podcast37264_PlaylistManager.getPlaylist().size());
      assertEquals(PlaylistStatus.FRESH, Podcast37264_PlaylistManager.readStatus(Host.app()));
   }
}
