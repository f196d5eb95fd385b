/*
 * Tests the download side of AudioCacheService against a local AudioServer. Each test starts
 * downloads, lets Host deliver the started service intents and polls until the expected state is
 * reached. It then checks the broadcasts collected in got, the cache status and the files on disk.
 * The gated path keeps a download in progress until server.release(), so tests can see
 * DOWNLOADING, cancel the transfer or switch cache files in the middle of it.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
   /**
    * Prefix of the download broadcast actions; X is the prefix of their extras.
    */
   private static final String FD = "clar.amharicquran.luna.FileDownloader.broadcast.";
   private static final String X = "clar.amharicquran.luna.extra.";
   private final byte[] bytes = new byte[100000];
   private AudioServer server;
   private AudioCacheService service;
   private List<Intent> got;

   @Before
   public void setUp() throws IOException
   {
      Host.reset();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // A fixed seed gives the same served bytes on every run.
      new Random(5).nextBytes(bytes);
      server = new AudioServer(bytes).serve("/gate/", 200, "audio/mpeg", true)
         .serve("/missing/", 404, "audio/mpeg", false).serve("/page/", 200, "text/html; charset=UTF-8", false);
      service = Host.service(AudioCacheService.class);
      // The receiver is registered after Host.reset(), so the list holds only this test's
      // broadcasts, in the order they arrived.
      got = Host.received(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR",
         "clar.amharicquran.luna.AudioCache.broadcast.ALREADY_IN_CACHE", "clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADED");
   }

   @After
   public void tearDown()
   {
      server.stop();
   }

   private String url(String path)
   {
      return server.url(path);
   }

   private List<Intent> of(String action)
   {
      return got.stream().filter(i -> action.equals(i.getAction())).collect(java.util.stream.Collectors.toList());
   }

   private void startGated(String url)
   {
      assertTrue(service.download(url, false));
      // The gated path sends only 1000 bytes before release, so the first PROGRESS broadcast means
      // the transfer has started and is being held.
      Host.await(() -> !of(FD + "PROGRESS").isEmpty());
   }

   @Test
   public void downloadsIntoCacheWithProgress() throws IOException
   {
      String url = url("/gate/track1.mp3");
      startGated(url);
      String path = service.getFilePath(url);
      Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
         .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
      assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(url));
      server.release();
      Host.await(() -> service.isInCache(url));
      assertEquals(FD + "DOWNLOADING", got.get(0).getAction());
      List<Intent> progress = of(FD + "PROGRESS");
      // At most 1000 bytes can arrive before release, so the first progress value is at most 1000,
      // while the last must equal the full 100000.
      assertTrue(progress.get(0).getLongExtra(X + "PROGRESS_BYTES", -1) <= 1000);
      Intent last = progress.get(progress.size() - 1);
      assertEquals(bytes.length, last.getLongExtra(X + "PROGRESS_BYTES", -1));
      assertEquals(bytes.length, last.getLongExtra(X + "TOTAL_BYTES", -1));
      assertEquals(path, of(FD + "DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
      assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
      assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
      // A second request for a cached URL still returns true, but it is answered with
      // ALREADY_IN_CACHE and the same path.
      assertTrue(service.download(url, false));
      Host.run();
      assertEquals(path, of("clar.amharicquran.luna.AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
   }

   @Test
   public void cancelLeavesNoFile()
   {
      String url = url("/gate/track2.mp3");
      startGated(url);
      // The download is cancelled while the server still holds bytes back; the later release only
      // lets the server's handler finish.
      service.cancelDownload(url);
      Host.run();
      server.release();
      Host.await(() -> !of(FD + "CANCELLED").isEmpty());
      assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
      assertFalse(service.isInCache(url));
      assertFalse(new File(service.getFilePath(url)).exists());
      assertTrue(of(FD + "DOWNLOADED").isEmpty());
   }

   @Test
   public void httpErrorAndRefusedTypeEndInError()
   {
      server.release();
      String missing = url("/missing/track3.mp3"), page = url("/page/track4.mp3");
      assertTrue(service.download(missing, false));
      assertTrue(service.download(page, false));
      // Both downloads run at the same time, and the test expects the 404 error first and the
      // text/html refusal second.
      Host.await(() -> of(FD + "ERROR").size() == 2);
      List<Intent> errors = of(FD + "ERROR");
      assertEquals(missing, errors.get(0).getStringExtra(X + "FROM_URI"));
      assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
      assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
      assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
      assertFalse(new File(service.getFilePath(page)).exists());
      // An empty URL is refused outright with false.
      assertFalse(service.download("", false));
   }

   @Test
   public void resultForAnotherCacheFileGoesToUpdater() throws IOException
   {
      service.switchCacheFile("dl_first.dat");
      Host.run();
      String url = url("/gate/track5.mp3");
      startGated(url);
      String path = service.getFilePath(url);
      // The cache file is switched while the download is held. The finished result then names
      // dl_first.dat and is sent as the AudioCache DOWNLOADED broadcast instead of entering the
      // current map.
      service.switchCacheFile("dl_second.dat");
      Host.run();
      server.release();
      Host.await(() -> !of("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADED").isEmpty());
      assertEquals("dl_first.dat", of(FD + "DOWNLOADED").get(0).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
      assertFalse(service.isInCache(url));
      // Reading dl_first.dat back from storage shows that the download was recorded there.
      AudioCacheMap saved = AudioCacheLoader.readFile(RuntimeEnvironment.getApplication(), "dl_first.dat");
      assertTrue(saved.isDownloaded(url));
      assertEquals(path, saved.getPath(url));
   }

   @Test
   public void autoplayPlaysTheDownloadedTrack()
   {
      // Releasing first lets the download run straight through.
      server.release();
      service.switchCacheFile("audio_cache.dat");
      Host.run();
      String url = url("/gate/track6.mp3");
      Playlist playlist = new Playlist.PlaylistBuilder("dl", url("/gate/"))
         .addTracks(new String[] {"track6.mp3"}, new String[] {"Six"}, new String[] {""}, new String[] {"audio"}).build();
      Podcast37264_PlaylistManager.setPlaylist(playlist);
      assertTrue(service.download(url, false, true,
         Podcast37264.createPlayIntent(RuntimeEnvironment.getApplication(), playlist, 0, "Six", 1)));
      // ShadowMediaPlayer needs media info for the cached file's path before it can play it: 60000
      // ms long, with no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getFilePath(url)), new MediaInfo(60000, 0));
      AudioService audio = Host.service(AudioService.class);
      Host.await(audio::isPlaying);
      assertTrue(audio.isFromCache());
      assertEquals(url, audio.getCurrentItem().fileUrl);
   }
}
