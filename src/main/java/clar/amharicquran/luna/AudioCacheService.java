/*
 * Keeps the download and cache state of audio items for one named cache file at a time in a
 * working AudioCacheMap. Downloads, saves and loads are carried out by starting the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their replies
 * come back as local broadcasts to four inner receivers, which update the working map and
 * re-announce the results as AudioCache broadcasts for the rest of the app. Maps are shared with
 * those services through a static registry keyed by cache file name, so a save or load request
 * carries only that name. Each status change in the working map stamps lastRequestTime, and a save
 * is due while that stamp is later than the last completed save.
 */
package clar.amharicquran.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
  /**
   * Process-wide registry of maps by cache file name, shared by every instance and kept after
   * onDestroy. It stays null until the first putCacheMap. It is a ConcurrentHashMap because other
   * components reach it through the static getCacheMap and putCacheMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager localBroadcastManager;
  /**
   * currentFile and nextFile start as "" so equals checks never see null. pendingSaveFile and
   * loadingFile name the save and the load still awaiting a reply: they drop duplicate requests
   * and match replies, and onCreate and the reply handlers reset them to "".
   */
  private String currentFile = "", nextFile = "", pendingSaveFile, loadingFile;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheStatusListener statusListener;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private Set<String> downloadingUris;
  /**
   * Number of download requests that hold the foreground notification; download raises it and
   * finishDownload lowers it, clamped at zero.
   */
  private int activeDownloads;
  /**
   * Example: a change at 1000 and a save requested at 1500 set lastSavedTime to 1500 on SAVED, so
   * no save is due. A change at 1600, made while that save was running, leaves 1600 > 1500, so the
   * next check still saves.
   */
  private long lastRequestTime, lastSavedTime, saveRequestTime;
  /**
   * Attached to every map that becomes the working map; turns a deletion result into a DELETED
   * broadcast or an ERROR broadcast with a localized message.
   */
  private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public final void onFileDeleted(String key, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(key, filePath);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };
  /**
   * Created with the instance so a map exists even before onCreate, which replaces it only when it
   * is null or the EMPTY sentinel.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
  /**
   * Any status change marks the cache as needing a save by stamping lastRequestTime. It then
   * broadcasts STATUS_CHANGE with the status name and the key, and passes the change on to
   * statusListener when one is set.
   */
  private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
      AudioCacheService.this.lastRequestTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("clar.amharicquran.luna.extra.STATUS", status.name());
      intent.putExtra("clar.amharicquran.luna.extra.FILE", key);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * With a live instance the dirty check runs directly. Otherwise the service is started with
   * SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves only when a save is due, using
   * currentFile because no FILENAME extra is given. A null context does nothing.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if (context != null) {
      if (service != null) {
        service.saveIfChanged();
      } else {
        Intent intent = new Intent("clar.amharicquran.luna.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("clar.amharicquran.luna.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
      }
    }
  }

  /**
   * Hands a finished download for a cache file other than the current one to AudioCacheUpdater,
   * which records it for that file. It does nothing unless all three strings are non-empty. The
   * source extras are copied first, so the three values put afterwards override any of the same
   * keys.
   */
  private void sendSetDownloaded(String file, String fromUri, String toPath, Intent srcIntent) {
    if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
      Intent intent = new Intent("clar.amharicquran.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
      if (srcIntent != null) {
        intent.putExtras(srcIntent.getExtras());
      }

      intent.putExtra("clar.amharicquran.luna.extra.AUDIO_CACHE_FILENAME", file);
      intent.putExtra("clar.amharicquran.luna.extra.KEY", fromUri);
      intent.putExtra("clar.amharicquran.luna.extra.PATH", toPath);
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * An empty or null name is ignored; a null map removes the name's entry instead of storing null.
   */
  public static void putCacheMap(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }

  }

  /**
   * Saves the current file's map only when a change is newer than the last completed save.
   */
  private void saveIfChanged() {
    if (this.isSaveDue()) {
      this.startSaver(this.currentFile, this.cacheMap);
    }

  }

  /**
   * Records in the private "AudioCacheService" preferences that the file was merged away or not
   * found; mergeAndDelete reads the same "notfound_" key to skip such files. apply writes in the
   * background.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }

  }

  /**
   * The saver intent carries only the file name, so the map is put in the registry under that name
   * first. A request for the file whose save is already pending is dropped until a saver reply
   * clears pendingSaveFile. saveRequestTime is taken here, so changes made while saving still
   * count as unsaved.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.pendingSaveFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(fileName, cacheMap);
      intent.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
      this.pendingSaveFile = fileName;
      this.saveRequestTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * With no registered map, the file loads in the background; the working map stays current when
   * merging, else a fresh empty map does. When LOADED arrives for this file, this method runs
   * again with mergeCurrent true, so entries made while loading are merged into the loaded map.
   */
  private void switchTo(String fileName, boolean mergeCurrent) {
    // A registered map means the file is already in memory; no load is started.
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      // When merging, the entries gathered so far stay in the working map instead of being
      // dropped.
      if (!mergeCurrent || this.cacheMap == null) {
        this.cacheMap = new AudioCacheMap(this.mapDeleteCallback);
      }
      this.cacheMap.statusListener = this.mapStatusListener;
      // Registered before the load starts, so getCacheMap finds a map for this name while the load
      // is running.
      putCacheMap(fileName, this.cacheMap);
      this.loadFile(fileName);
    } else {
      // The registered map may have been put there by another component without these callbacks,
      // so they are attached again.
      map.deleteCallback = this.mapDeleteCallback;
      map.statusListener = this.mapStatusListener;
      // The identity check keeps a map from being merged into itself when the registry still holds
      // the working map.
      if (mergeCurrent && this.cacheMap != null && map != this.cacheMap) {
        map.mergeFrom(this.cacheMap);
      }

      this.cacheMap = map;
    }

    // Set last, after the map is swapped, so the loader's LOADED reply is matched against the new
    // name.
    this.currentFile = fileName;
  }

  // True when the cache changed after the last completed save.
  private boolean isSaveDue() {
    return this.lastRequestTime > this.lastSavedTime;
  }

  /**
   * Runs when a MERGE_AND_DELETE load of another file finishes. Example with current "a" and
   * fileName "b": b's registered map takes in a's entries, becomes the working map and is
   * registered as "a". Then b's stored file is deleted, b is flagged not found and its registry
   * entry removed. It returns false, doing nothing, for an empty name, the current file, or an
   * unregistered one.
   */
  private boolean mergeFile(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
      AudioCacheMap map = getCacheMap(fileName);
      if (map != null) {
        if (map != null) {
          map.deleteCallback = this.mapDeleteCallback;
          map.statusListener = this.mapStatusListener;
          if (map != this.cacheMap && this.cacheMap != null) {
            map.mergeFrom(this.cacheMap);
          }

          this.cacheMap = map;
          // Registered under the current name so the next save of currentFile writes the merged
          // map.
          AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = this.getFileStreamPath(fileName);
        String filePath = file.getAbsolutePath();
        if (file.exists()) {
          (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
            }
          })).execute(new String[]{filePath});
        }

        // The flag makes later mergeAndDelete calls for this file skip starting the loader.
        AudioCacheService.markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(fileName);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Built once and reused for the start and progress notifications; its "audio_cache" channel is
   * created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  /**
   * Returns null for an empty or null name, before the registry exists, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(fileName);
    }
    return null;
  }

  /**
   * The set is dropped to null once empty, which is why isDownloading tests for null first.
   */
  private void untrackDownload(String uri) {
    if (this.downloadingUris != null) {
      this.downloadingUris.remove(uri);
      if (this.downloadingUris.isEmpty()) {
        this.downloadingUris = null;
      }
    }
  }

  /**
   * Pairs with the increment in download. Example: with two active downloads the first finish
   * leaves one and the notification stays; the second reaches zero, saves if changed and leaves
   * the foreground, removing the notification. The clamp keeps extra finish calls from going below
   * zero.
   */
  private void finishDownload() {
    --this.activeDownloads;
    if (this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      this.saveIfChanged();
      this.stopForeground(true);
    }

  }

  // Returns the last path segment, accepting both '/' and '\' as separators.
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }

    int slash = path.lastIndexOf('/');
    if (slash < 0) {
      slash = path.lastIndexOf('\\');
    }

    // Example: "dir/a.mp3" gives "a.mp3"; a path with no separator comes back unchanged. A
    // backslash is looked for only when there is no forward slash.
    return slash >= 0 ? path.substring(slash + 1) : path;
  }

  /**
   * Unlike saveIfChanged this does not check whether a save is due, and it always writes the
   * working map under the given name.
   */
  private void requestSaveOf(String fileName) {
    this.startSaver(fileName, this.cacheMap);
  }

  /**
   * ArraySet ignores a URI that is already tracked, so repeated DOWNLOADING events add nothing.
   */
  private void markDownloading(String uri) {
    if (this.downloadingUris == null) {
      this.downloadingUris = new ArraySet<>();
    }

    this.downloadingUris.add(uri);
  }

  @Override
  public final int getProgress(String key) {
    // -1 when there is no working map, as after onDestroy.
    return this.cacheMap != null ? this.cacheMap.getProgress(key) : -1;
  }

  /**
   * Generic error with an empty FILE extra and no message, for when no message text is available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The setters below write through to the working map and do nothing when there is none; status
   * changes then reach mapStatusListener.
   */
  public final void setProgress(String key, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(key, progress);
    }

  }

  public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgressAndStatus(key, progress, status);
    }

  }

  public final void setStatus(String key, CacheItem.CacheState status) {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(key, status);
    }

  }

  /**
   * Announces a finished download with its source key and the local path.
   */
  final void broadcastDownloaded(String key, String filePath) {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", key);
    intent.putExtra("clar.amharicquran.luna.extra.TO_PATH", filePath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Never overwrites an existing copy and passes no auto-play intent.
   */
  public final boolean download(String uri, boolean autoPlay) {
    return this.download(uri, false, autoPlay, null);
  }

  /**
   * Returns true when the URI is already being downloaded, is cached with its file present, or a
   * download has been started. It returns false when there is no working map, the URI is empty, or
   * no connection is available.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    if (this.isDownloading(uri)) {
      return true;
    } else {
      // The service goes to the foreground and the counter rises before any checks; every path
      // that starts no download releases both again through finishDownload.
      Notification notification = this.getNotificationBuilder().setContentText("").build();
      ++this.activeDownloads;
      this.startForeground(R.id.audio_download_notification, notification);
      if (this.cacheMap != null && uri != null && uri.length() > 0) {
        // Only a downloaded flag whose file still exists counts as cached; if the file is gone,
        // the code goes on to download it again.
        if (!overwrite && this.cacheMap.isDownloaded(uri)) {
          String filePath = this.cacheMap.getPath(uri);
          // Already cached: the slot taken above is given back at once.
          if ((new File(filePath)).exists()) {
            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            Intent intent = new Intent();
            intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", uri);
            intent.putExtra("clar.amharicquran.luna.extra.TO_PATH", filePath);
            this.localBroadcastManager.sendBroadcast(intent);
            this.finishDownload();
            return true;
          }
        }

        if (ConnectionState.isAvailable()) {
          this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
          (new File(this.cacheMap.getDirectory())).mkdirs();
          String filePath = this.cacheMap.createPath(uri);
          // The path is stored before the intent is built, so TO_PATH is read back from the map.
          this.cacheMap.setPath(uri, filePath);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", uri);
          intent.putExtra("clar.amharicquran.luna.extra.TO_PATH", this.cacheMap.getPath(uri));
          intent.putExtra("clar.amharicquran.luna.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY", autoPlay);
          // Tags the request with the cache file current now; FileDownloaderReceiver compares it
          // with currentFile to decide between updating the working map and forwarding the result
          // to AudioCacheUpdater.
          intent.putExtra("clar.amharicquran.luna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
          intent.putExtra("clar.amharicquran.luna.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoPlayIntent != null) {
            intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY_INTENT", autoPlayIntent);
          }

          intent.putExtra("clar.amharicquran.luna.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("clar.amharicquran.luna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          this.startService(intent);
          // Tracked after starting, so a repeat call for the same URI returns true at once without
          // taking a second foreground slot.
          this.markDownloading(uri);
          return true;
        }
      }

      this.finishDownload();
      return false;
    }
  }

  @Override
  public final CacheItem.CacheState getStatus(String key) {
    // NONE when there is no working map.
    return this.cacheMap != null ? this.cacheMap.getStatus(key) : CacheItem.CacheState.NONE;
  }

  /**
   * Announces a removed local file with its key and path.
   */
  final void broadcastDeleted(String key, String filePath) {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", key);
    intent.putExtra("clar.amharicquran.luna.extra.TO_PATH", filePath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  public final void setDownloaded(String key, boolean downloaded) {
    if (this.cacheMap != null) {
      this.cacheMap.setDownloaded(key, downloaded);
    }

  }

  /**
   * A repeat request for the file already loading is dropped; loadingFile is cleared by the loader
   * replies. A queued nextFile equal to this name is cleared because it is being loaded now.
   */
  final void loadFile(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
      this.loadingFile = fileName;
      this.startService(intent);
      if (fileName.equals(this.nextFile)) {
        this.nextFile = "";
      }
    }

  }

  /**
   * Error broadcast carrying a message text and the key it concerns.
   */
  final void broadcastErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("clar.amharicquran.luna.extra.FILE", key);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Asks the loader to load another cache file flagged MERGE_AND_DELETE; the loader receiver then
   * calls mergeFile for it. It is skipped for a file flagged not found or for the current file. An
   * empty name does nothing, and the name must not be null.
   */
  public final void mergeAndDelete(String fileName) {
    if (fileName.length() > 0) {
      boolean alreadyMissing = false;
      if (fileName.length() > 0) {
        SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          alreadyMissing = prefs.getBoolean("notfound_" + fileName, false);
        }
      }

      if (!alreadyMissing && !fileName.equals(this.currentFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
        intent.putExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
      }
    }

  }

  /**
   * Same file: nothing happens. No current file yet: the switch merges, keeping entries gathered
   * before any file was chosen. Otherwise the old map is registered and saved under the old name,
   * then the switch starts without merging. Example: current "a", switch to unregistered "b" saves
   * a, makes an empty map for b and starts loading b.
   */
  public final void switchCacheFile(String fileName) {
    if (fileName.length() > 0) {
      if (this.cacheMap != null) {
        if (fileName.equals(this.currentFile)) {
          return;
        }

        if (this.currentFile == null || this.currentFile.length() <= 0) {
          this.switchTo(fileName, true);
          return;
        }

        AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
        this.requestSaveOf(this.currentFile);
      }

      this.switchTo(fileName, false);
    }

  }

  /**
   * False for a null URI or when nothing is tracked.
   */
  final boolean isDownloading(String uri) {
    return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
  }

  /**
   * Only queued or running downloads are cancelled. The status then changes when FileDownloader
   * replies with CANCELLED.
   */
  public final void cancelDownload(String key) {
    if (this.cacheMap != null && key != null && key.length() > 0) {
      CacheItem.CacheState status = this.cacheMap.getStatus(key);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("clar.amharicquran.luna.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", key);
        intent.putExtra("clar.amharicquran.luna.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("clar.amharicquran.luna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        this.startService(intent);
      }
    }

  }

  /**
   * Returns false without a working map, for an empty name, while ConnectionState reports no
   * connection, or when the item is not downloaded. When the file exists it is deleted in the
   * background and true is returned before the outcome is known. A missing file has its flags
   * reset at once without a DELETED broadcast.
   */
  public final boolean deleteDownload(final String name) {
    if (this.cacheMap != null && name != null && name.length() > 0 && ConnectionState.isAvailable() && this.cacheMap.isDownloaded(name)) {
      final String filePath = this.cacheMap.getPath(name);
      if (filePath != null && filePath.length() > 0) {
        if ((new File(filePath)).exists()) {
          (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
              if (success) {
                // On success the item drops back to READY and not downloaded, and listeners get
                // DELETED.
                AudioCacheService.this.cacheMap.setDownloaded(name, false);
                AudioCacheService.this.cacheMap.setStatus(name, CacheItem.CacheState.READY);
                AudioCacheService.this.broadcastDeleted(name, filePath);
              } else {
                AudioCacheService.this.broadcastErrorMessage(name, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
              }

            }
          })).execute(new String[]{filePath});
          return true;
        }

        this.cacheMap.setDownloaded(name, false);
        this.cacheMap.setStatus(name, CacheItem.CacheState.READY);
      }

      return true;
    }

    return false;
  }

  /**
   * Falls back to CacheItem.empty() when there is no working map.
   */
  public final CacheItem getItem(String key) {
    return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
  }

  /**
   * Unlike isInCache, true for any entry in the map, downloaded or not.
   */
  public final boolean isCached(String key) {
    return this.cacheMap != null ? this.cacheMap.contains(key) : false;
  }

  /**
   * True only for entries flagged as downloaded.
   */
  public final boolean isInCache(String key) {
    return this.cacheMap != null ? this.cacheMap.isDownloaded(key) : false;
  }

  /**
   * "" when there is no working map.
   */
  public final String getFilePath(String key) {
    return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
  }

  /**
   * Tells listeners a cache file has been loaded into, or merged into, the working map.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells listeners a save or load of the named file was cancelled.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("clar.amharicquran.luna.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder around this instance.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Taken first, because the receivers below are registered through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android O and later the "audio_cache" channel must exist before the notification
    // builder's id can be used. It is low importance, hidden on the lock screen, and has no badge,
    // lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // The EMPTY sentinel is replaced too, so the service never writes into it.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap(this.mapDeleteCallback);
    }

    this.cacheMap.statusListener = this.mapStatusListener;
    IntentFilter filter;
    // Each receiver is registered only when absent; onDestroy unregisters it and sets it back to
    // null.
    if (this.downloaderReceiver == null) {
      filter = new IntentFilter("clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.PROGRESS");
      filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED");
      filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }

    if (this.saverReceiver == null) {
      filter = new IntentFilter("clar.amharicquran.luna.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("clar.amharicquran.luna.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("clar.amharicquran.luna.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        // Starts with no save pending, so the first save request for any file goes through.
        this.pendingSaveFile = "";
      }
    }

    if (this.loaderReceiver == null) {
      filter = new IntentFilter("clar.amharicquran.luna.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("clar.amharicquran.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("clar.amharicquran.luna.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("clar.amharicquran.luna.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        // Starts with no load pending, so the first load request for any file goes through.
        this.loadingFile = "";
      }
    }

    if (this.updaterReceiver == null) {
      filter = new IntentFilter("clar.amharicquran.luna.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("clar.amharicquran.luna.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("clar.amharicquran.luna.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }

  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no reply changes state during teardown.
    if (this.downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.pendingSaveFile = "";
    }

    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }

    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // A due save still starts; startSaver puts the map in the static registry, where it outlives
    // this instance.
    this.saveIfChanged();
    if (this.cacheMap != null) {
      // The map may stay in the registry, so its callbacks are detached to keep it from calling
      // into this destroyed service.
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteCallback = null;
    }

    // From here the public getters return their fallbacks.
    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // An intent with an action is expected; START only keeps the service running and SET_ITEM does
    // nothing.
    String action = intent.getAction();
    if (action.equals("clar.amharicquran.luna.AudioCache.action.START")) {
      ;
    } else if (action.equals("clar.amharicquran.luna.AudioCache.action.SAVE_CACHE")) {
      // With no FILENAME the current file is used. The working map is saved under whichever name
      // is chosen.
      String mergeFileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
      if ((mergeFileName == null || mergeFileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
        mergeFileName = this.currentFile;
      }

      boolean onlyIfChanged = intent.getBooleanExtra("clar.amharicquran.luna.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED makes the save wait for an unsaved change; without it the save always
      // runs.
      if (!onlyIfChanged || this.isSaveDue()) {
        this.requestSaveOf(mergeFileName);
      }
    } else if (action.equals("clar.amharicquran.luna.AudioCache.action.LOAD_CACHE")) {
      String loadFileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
      // With no FILENAME the current file is reloaded.
      if ((loadFileName == null || loadFileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
        loadFileName = this.currentFile;
      }

      this.loadFile(loadFileName);
    } else if (action.equals("clar.amharicquran.luna.AudioCache.action.SET_ITEM")) {
      ;
    } else if (action.equals("clar.amharicquran.luna.AudioCache.action.DOWNLOAD")) {
      this.download(intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI"), intent.getBooleanExtra("clar.amharicquran.luna.extra.OVERWRITE", false), intent.getBooleanExtra("clar.amharicquran.luna.extra.AUTOPLAY", false), intent.getParcelableExtra("clar.amharicquran.luna.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("clar.amharicquran.luna.AudioCache.action.DELETE")) {
      this.deleteDownload(intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI"));
    }

    // The system does not restart the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  /**
   * Handles loader replies. Requests flagged MERGE_AND_DELETE go through mergeFile. A plain LOADED
   * counts only for the current file, and CANCELLED, FILE_NOT_FOUND and ERROR only for the file in
   * loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName;
      if ("clar.amharicquran.luna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          if (intent.getBooleanExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE", false)) {
            if (mergeFile(fileName)) {
              // Stamping the time makes the merged map due for a save.
              lastRequestTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFile)) {
            // Adopts the loaded map and merges the entries gathered while loading into it.
            switchTo(fileName, true);
            if (fileName.equals(nextFile)) {
              nextFile = "";
            }

            lastRequestTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFile = "";
          }
        }
      } else if ("clar.amharicquran.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      } else if ("clar.amharicquran.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (intent.getBooleanExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE", false)) {
          // A merge source that does not exist is flagged so it is not looked for again; no error
          // is broadcast.
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("clar.amharicquran.luna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (!intent.getBooleanExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }

    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
   * current one. SAVED may fire the auto-play intent and always broadcasts DOWNLOADED; all three
   * outcomes release tracking for a URI still tracked.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;
      if ("clar.amharicquran.luna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("clar.amharicquran.luna.extra.PATH");
          if (intent.getBooleanExtra("clar.amharicquran.luna.extra.AUTOPLAY", false)) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra("clar.amharicquran.luna.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                // send throws CanceledException when the PendingIntent is no longer valid;
                // auto-play is then skipped.
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
                ;
              }
            }
          }

          // The isDownloading check prevents releasing twice: when the working map also held the
          // URI, FileDownloaderReceiver has already untracked it and called finishDownload.
          if (AudioCacheService.this.isDownloading(fromUri)) {
            AudioCacheService.this.untrackDownload(fromUri);
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
            AudioCacheService.this.finishDownload();
          } else {
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("clar.amharicquran.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isDownloading(fromUri)) {
          AudioCacheService.this.untrackDownload(fromUri);
          AudioCacheService.this.finishDownload();
        }
      } else if ("clar.amharicquran.luna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isDownloading(fromUri)) {
          AudioCacheService.this.untrackDownload(fromUri);
          AudioCacheService.this.finishDownload();
        }
      }

    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName;
      if ("clar.amharicquran.luna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        // Replies for files other than the pending one are ignored. Only SAVED moves
        // lastSavedTime, to the time the save was requested; all three outcomes clear the pending
        // save and start any queued next load.
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          lastSavedTime = saveRequestTime;
          Intent broadcast = new Intent();
          broadcast.setAction("clar.amharicquran.luna.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(broadcast);
          AudioCacheService.this.pendingSaveFile = "";
          // Once the pending save is over, a queued load of nextFile starts and the queue is
          // cleared.
          if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
            loadFile(AudioCacheService.this.nextFile);
            AudioCacheService.this.nextFile = "";
          }
        }
      } else if ("clar.amharicquran.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          broadcastCancelled(fileName);
          AudioCacheService.this.pendingSaveFile = "";
          if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
            loadFile(AudioCacheService.this.nextFile);
            AudioCacheService.this.nextFile = "";
          }
        }
      } else if ("clar.amharicquran.luna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          broadcastError();
          AudioCacheService.this.pendingSaveFile = "";
          if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
            loadFile(AudioCacheService.this.nextFile);
            AudioCacheService.this.nextFile = "";
          }
        }
      }

    }
  }

  /**
   * Handles FileDownloader events. An event applies to the working map when its request was tagged
   * with the current file or the map already holds the URI. cacheMap is read without a null check,
   * as it is set while these receivers are registered and onDestroy unregisters them before
   * clearing it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("clar.amharicquran.luna.extra.AUDIO_CACHE_FILENAME");
      // Only true for requests tagged with the file that is current now; a request tagged before a
      // switch compares as false.
      boolean currentRequest = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
      Intent broadcast;
      String fromUri;
      if ("clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentRequest || AudioCacheService.this.cacheMap.contains(fromUri))) {
          String filePath = intent.getStringExtra("clar.amharicquran.luna.extra.TO_PATH");
          AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          // Tracking here makes isDownloading true, so the later DOWNLOADED, CANCELLED or ERROR
          // event releases the URI.
          AudioCacheService.this.markDownloading(fromUri);
          broadcast = new Intent();
          broadcast.setAction("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("clar.amharicquran.luna.extra.FROM_URI", fromUri);
          broadcast.putExtra("clar.amharicquran.luna.extra.TO_PATH", filePath);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
        }
      }

      String toPath;
      if ("clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          boolean decrementActive = false;
          if (currentRequest || AudioCacheService.this.cacheMap.contains(fromUri)) {
            toPath = intent.getStringExtra("clar.amharicquran.luna.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("clar.amharicquran.luna.extra.AUTOPLAY", false)) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra("clar.amharicquran.luna.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                  ;
                }
              }
            }

            // Read before untrackDownload, which would make isDownloading false.
            decrementActive = currentRequest || AudioCacheService.this.isDownloading(fromUri);
            AudioCacheService.this.untrackDownload(fromUri);
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
            if (decrementActive) {
              AudioCacheService.this.finishDownload();
            }
          }

          // A download tagged with another cache file is also passed to AudioCacheUpdater so that
          // file records it, even when the working map was updated above.
          if (!currentRequest) {
            toPath = intent.getStringExtra("clar.amharicquran.luna.extra.TO_PATH");
            AudioCacheService.this.sendSetDownloaded(cacheFileName, fromUri, toPath, intent);
          }
        }
      } else {
        if ("clar.amharicquran.luna.FileDownloader.broadcast.PROGRESS".equals(action)) {
          fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && (currentRequest || AudioCacheService.this.cacheMap.contains(fromUri))) {
            long progressBytes = intent.getLongExtra("clar.amharicquran.luna.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("clar.amharicquran.luna.extra.TOTAL_BYTES", 0L);
            toPath = intent.getStringExtra("clar.amharicquran.luna.extra.TO_PATH");
            String name = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
            // The byte counts are cast to int for the progress bar. Example: total 5,000,000 and
            // progress 1,250,000 show a quarter-filled bar. It is posted under the foreground
            // notification's id, replacing it with the target file's name as text.
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        } else if ("clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED".equals(action)) {
          fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && (currentRequest || AudioCacheService.this.cacheMap.contains(fromUri))) {
            // CANCELLED and ERROR set the item's status, then release the foreground slot only for
            // a request that counted, as on DOWNLOADED.
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            boolean decrementActive = currentRequest || AudioCacheService.this.isDownloading(fromUri);

            if (decrementActive) {
              AudioCacheService.this.untrackDownload(fromUri);
              finishDownload();
            }
          }
        } else if ("clar.amharicquran.luna.FileDownloader.broadcast.ERROR".equals(action)) {
          fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && (currentRequest || AudioCacheService.this.cacheMap.contains(fromUri))) {
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra("clar.amharicquran.luna.extra.ERROR_MESSAGE");
            // A non-empty message from the downloader is passed on; otherwise the generic error is
            // sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
            } else {
              AudioCacheService.this.broadcastError();
            }

            boolean decrementActive = currentRequest || AudioCacheService.this.isDownloading(fromUri);

            if (decrementActive) {
              AudioCacheService.this.untrackDownload(fromUri);
              finishDownload();
            }
          }
        }

      }
    }
  }
}
