/*
 * Robolectric tests that drive AudioCacheService through direct calls, started intents and local
 * broadcasts, then wait for the broadcasts it sends in answer. Each test calls Host.reset and
 * takes a fresh service from Host. Files are written with AudioCacheSaver and read back with
 * AudioCacheLoader to check what was saved. Broadcast lists are taken from Host.received before
 * the step that triggers them, so an early answer is not missed.
 */
package clar.amharicquran.luna;

import static clar.amharicquran.luna.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   /**
    * B is the prefix of every action the service broadcasts, for example B + "LOADED".
    */
   private static final String P = "clar.amharicquran.luna.", B = P + "AudioCache.broadcast.", FILENAME = P + "extra.FILENAME";
   private final Application app = Host.app();
   private AudioCacheService svc;

   @Before
   public void setUp()
   {
      Host.reset();
      svc = Host.service(AudioCacheService.class);
   }

   private void write(String file, AudioCacheMap map) throws Exception
   {
      AudioCacheSaver.writeFile(app, file, map);
   }

   private static AudioCacheMap map(String key, String path, int progress, boolean downloaded, CacheItem.CacheState status)
   {
      AudioCacheMap m = new AudioCacheMap(null);
      m.setPath(key, path);
      m.setDownloaded(key, downloaded);
      m.setProgressAndStatus(key, progress, status);
      return m;
   }

   private void start(String action, String extra, String value)
   {
      app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(extra, value));
   }

   @Test
   public void switchLoadsTheFileAndMergesEntriesMadeWhileLoading() throws Exception
   {
      AudioCacheMap disk = map("u1", "/p1", 5000, true, DOWNLOADED);
      disk.setStatus("u2", READY);
      write("load.dat", disk);
      List<Intent> loaded = Host.received(B + "LOADED");
      // u0 is set before the switch and u1 to u3 while the file is still loading, which is the
      // case the merge must handle.
      svc.setStatus("u0", PLAYING);
      svc.switchCacheFile("load.dat");
      svc.setStatus("u1", PLAYING);
      svc.setStatus("u2", PAUSED);
      svc.setStatus("u3", QUEUED);
      Host.await(() -> !loaded.isEmpty());
      assertEquals("load.dat", loaded.get(0).getStringExtra(FILENAME));
      // the file's downloaded u1 outranks the undownloaded entry made while loading
      assertTrue(svc.isInCache("u1"));
      assertEquals("/p1", svc.getFilePath("u1"));
      assertEquals(5000, svc.getProgress("u1"));
      assertEquals(DOWNLOADED, svc.getStatus("u1"));
      // u2 keeps the PAUSED set during loading over the file's READY, u3 exists only in memory,
      // and u0 from before the switch survives.
      assertEquals(PAUSED, svc.getStatus("u2"));
      assertEquals(QUEUED, svc.getStatus("u3"));
      assertEquals(PLAYING, svc.getStatus("u0"));
      // The loaded map is also registered under its file name.
      assertSame(svc.cacheMap, AudioCacheService.getCacheMap("load.dat"));
   }

   @Test
   public void loadOfMissingOrUnreadableFileAnswersError() throws Exception
   {
      List<Intent> errors = Host.received(B + "ERROR");
      // A file that does not exist and a file holding four bytes that are not a cache file each
      // produce one ERROR.
      start("LOAD_CACHE", FILENAME, "missing.dat");
      Host.await(() -> errors.size() == 1);
      FileOutputStream out = app.openFileOutput("bad.dat", 0);
      out.write(new byte[] {0, 0, 0, 9});
      out.close();
      start("LOAD_CACHE", FILENAME, "bad.dat");
      Host.await(() -> errors.size() == 2);
   }

   @Test
   public void savedFileGivesTheSameItemsBackAndUnchangedMapIsNotSaved() throws Exception
   {
      List<Intent> errors = Host.received(B + "ERROR"), saved = Host.received(B + "SAVED");
      // save.dat does not exist yet, so the switch first answers ERROR. Waiting for it means the
      // failed load is over before any entries are set.
      svc.switchCacheFile("save.dat");
      Host.await(() -> !errors.isEmpty());
      svc.cacheMap.setPath("a", "/x/a.mp3");
      svc.setDownloaded("a", true);
      svc.setProgressAndStatus("a", 1234, PAUSED);
      svc.setStatus("b", ERROR);
      AudioCacheService.requestSave(app, svc);
      Host.await(() -> !saved.isEmpty());
      assertEquals("save.dat", saved.get(0).getStringExtra(FILENAME));
      // Read straight from disk to check the round trip, including b, which was never downloaded.
      AudioCacheMap back = AudioCacheLoader.readFile(app, "save.dat");
      assertTrue(back.isDownloaded("a"));
      assertEquals("/x/a.mp3", back.getPath("a"));
      assertEquals(1234, back.getProgress("a"));
      assertEquals(PAUSED, back.getStatus("a"));
      assertEquals(ERROR, back.getStatus("b"));
      assertFalse(back.isDownloaded("b"));
      // With ONLY_IF_CHANGED set and nothing changed since the save, no service start follows.
      svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 0);
      assertNull(shadowOf(app).peekNextStartedService());
   }

   @Test
   public void mergeAndDeleteFoldsTheOldFileInOnce() throws Exception
   {
      write("old.dat", map("m1", "/m1", 0, true, DOWNLOADED));
      svc.setStatus("m2", PLAYING);
      List<Intent> loaded = Host.received(B + "LOADED");
      File old = app.getFileStreamPath("old.dat");
      // m1 comes from the old file and m2 was already in memory; both must remain, and the old
      // file must be deleted.
      svc.mergeAndDelete("old.dat");
      Host.await(() -> !loaded.isEmpty() && !old.exists());
      assertTrue(svc.isInCache("m1"));
      assertEquals(PLAYING, svc.getStatus("m2"));
      // The merged file is not registered as a cache map of its own.
      assertNull(AudioCacheService.getCacheMap("old.dat"));
      write("old.dat", map("m3", "/m3", 0, true, DOWNLOADED));
      // A second merge under the same name starts no service, even with a new file on disk, so the
      // merge happens only once.
      svc.mergeAndDelete("old.dat");
      assertNull(shadowOf(app).peekNextStartedService());
   }

   @Test
   public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception
   {
      // other.dat exists only on disk and kept.dat only in the static registry. Each DOWNLOADED
      // broadcast below names one of them as its AUDIO_CACHE_FILENAME.
      write("other.dat", map("o1", "/o1", 0, true, DOWNLOADED));
      AudioCacheService.putCacheMap("kept.dat", map("k1", "/k1", 0, true, DOWNLOADED));
      List<Intent> downloaded = Host.received(B + "DOWNLOADED");
      PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
      for (String file : new String[] {"other.dat", "kept.dat"})
      {
         Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
               .putExtra(P + "extra.FROM_URI", "http://h/" + file).putExtra(P + "extra.TO_PATH", "/d/" + file)
               .putExtra(P + "extra.AUDIO_CACHE_FILENAME", file).putExtra(P + "extra.AUTOPLAY", true)
               .putExtra(P + "extra.AUTOPLAY_INTENT", play);
         // Sent as FileDownloader would send it, with AUTOPLAY set and an AUTOPLAY_INTENT to fire.
         svc.localBroadcastManager.sendBroadcast(done);
      }
      Host.await(() -> downloaded.size() == 2);
      assertEquals("/d/other.dat", downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));
      // Each autoplay PendingIntent is sent, so test.PLAY appears twice.
      assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
      AudioCacheMap other = AudioCacheLoader.readFile(app, "other.dat"), kept = AudioCacheLoader.readFile(app, "kept.dat");
      // Both files keep their earlier entries and gain the new one, and the registry's map for
      // other.dat is updated too. The service's own map does not get the entry.
      assertTrue(other.isDownloaded("o1") && kept.isDownloaded("k1"));
      assertEquals("/d/kept.dat", kept.getPath("http://h/kept.dat"));
      assertEquals(DOWNLOADED, other.getStatus("http://h/other.dat"));
      assertTrue(AudioCacheService.getCacheMap("other.dat").isDownloaded("http://h/other.dat"));
      assertFalse(svc.isCached("http://h/other.dat"));
   }

   @Test
   public void deleteResetsTheItemOrReportsTheFailure() throws Exception
   {
      File dir = app.getCacheDir(), file = new File(dir, "d.mp3"), full = new File(dir, "full");
      assertTrue(file.createNewFile() && new File(full, "x").mkdirs());
      svc.setDownloaded("d", true);
      svc.cacheMap.setPath("d", file.getPath());
      svc.setDownloaded("e", true);
      svc.cacheMap.setPath("e", full.getPath());
      // While the connectivity broadcast says offline, deleteDownload refuses and returns false.
      // The second broadcast restores the network.
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
      shadowOf(Looper.getMainLooper()).idle();
      boolean offline = svc.deleteDownload("d");
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(offline);
      List<Intent> deleted = Host.received(B + "DELETED"), errors = Host.received(B + "ERROR");
      // The DELETE action removes d's file, resets d to READY and out of the cache, and reports
      // the deleted path as TO_PATH.
      start("DELETE", P + "extra.FROM_URI", "d");
      Host.await(() -> !deleted.isEmpty());
      assertFalse(file.exists());
      assertEquals(READY, svc.getStatus("d"));
      assertFalse(svc.isInCache("d"));
      assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
      // e's path is a directory with a child, so File.delete fails. The request is still accepted,
      // but it is answered with ERROR and e stays cached.
      assertTrue(svc.deleteDownload("e"));
      Host.await(() -> !errors.isEmpty());
      assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()), errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertTrue(svc.isInCache("e"));
   }

   @Test
   public void downloadThatStartsNothingLeavesTheForeground() throws Exception
   {
      File file = new File(app.getCacheDir(), "c.mp3");
      assertTrue(file.createNewFile());
      svc.setDownloaded("c", true);
      svc.cacheMap.setPath("c", file.getPath());
      // c is already downloaded and its file exists, so download returns true without starting
      // anything and must still leave the foreground.
      assertTrue(svc.download("c", false));
      assertTrue(shadowOf(svc).isForegroundStopped());
      // An empty key is refused with false, and the service leaves the foreground just the same.
      assertFalse(svc.download("", false));
      assertTrue(shadowOf(svc).isForegroundStopped());
   }

   @Test
   public void statusChangesAreBroadcastOnce()
   {
      List<Intent> changes = Host.received(B + "STATUS_CHANGE");
      // Only status changes broadcast. setProgress alone, a repeated PLAYING and a progress change
      // that keeps PLAYING send nothing, so only PLAYING and PAUSED are counted.
      svc.setProgress("s", 700);
      svc.setStatus("s", PLAYING);
      svc.setStatus("s", PLAYING);
      svc.setProgressAndStatus("s", 900, PLAYING);
      svc.setProgressAndStatus("s", 900, PAUSED);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(2, changes.size());
      assertEquals("s", changes.get(1).getStringExtra(P + "extra.FILE"));
      assertEquals("PAUSED", changes.get(1).getStringExtra(P + "extra.STATUS"));
      assertEquals(900, svc.getProgress("s"));
      // An unknown key reads as NONE with progress 0.
      assertEquals(NONE, svc.getStatus("t"));
      assertEquals(0, svc.getProgress("t"));
   }
}
