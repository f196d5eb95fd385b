/*
 * Owns one MediaPlayer and a PlaybackState that goes from Stopped to Preparing, then to Playing or
 * Paused, and back to Stopped. PLAY resolves the track from the playlist and prefers the
 * downloaded file recorded in the audio_cache.dat map over streaming. onPrepared, onCompletion and
 * onError move the state on. Every change goes through setState, which also copies it into the
 * playlist and the track's cache status. The static instance lets the playlist manager's reload
 * and expansion hooks swap the held playlist without losing its current index and state.
 */
package clar.amharicquran.luna;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. It is started with PLAY, PAUSE and STOP
 * intents and bound by the screens, which read its state directly. Every change of state goes out
 * as a local STATE_CHANGED broadcast, and the position as POSITION_CHANGED once a second while
 * playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
   MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
   public enum PlaybackState { Stopped, Preparing, Playing, Paused }

   /** The running instance, so that the playlist manager can hand it a reloaded playlist. */
   private static volatile AudioService instance;

   /**
    * Sent in every STATE_CHANGED broadcast. PLAY changes it only when its intent carries
    * PLAYER_TYPE.
    */
   public int playerType;
   /**
    * Index of the loaded track, -1 until play first loads one.
    */
   public int currentTrackIndex = -1;
   public PlaybackState state = PlaybackState.Stopped;

   private Playlist playlist;
   /** The playlist dropped by onPlaylistExpanded; its index and state pass to the expanded one. */
   private Playlist expandedSource;
   private MediaPlayer player;
   private AudioItem currentItem;
   /**
    * When false, a prepared track stops at Paused instead of starting.
    */
   private boolean autoStart = true;
   private boolean streaming;
   /**
    * play sets streaming to the opposite of this. Both are false before the first track.
    */
   private boolean fromCache;
   /**
    * Start position for onPrepared, where 0 means from the beginning.
    */
   private int seekOnPrepared;
   private LocalBroadcastManager broadcastManager;
   private final Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Runs on the main looper and reposts itself every second only while Playing. setState removes
    * it and posts it again, so at most one copy is queued.
    */
   private final Runnable positionTask = new Runnable()
   {
      @Override
      public void run()
      {
         if (state == PlaybackState.Playing)
         {
            Intent intent = new Intent("clar.amharicquran.luna.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("clar.amharicquran.luna.extra.FILE", getCurrentItem().fileUrl);
            intent.putExtra("clar.amharicquran.luna.extra.SEEK_POSITION", getPosition());
            broadcastManager.sendBroadcast(intent);
            handler.postDelayed(this, 1000);
         }
      }
   };

   /**
    * A reloaded copy of the playlist the service holds takes over its current track and state.
    */
   static void onPlaylistLoaded(Playlist playlist)
   {
      // Read once into a local, since onDestroy may clear the volatile field meanwhile.
      AudioService service = instance;
      if (service != null && playlist != null)
      {
         Playlist held = service.getPlaylist();
         // held != playlist skips a reload of the very same object, and isSameAs decides whether
         // the new copy may replace the held one.
         if (held != null && held != playlist && playlist.isSameAs(held))
         {
            takeOver(playlist, held);
            service.playlist = playlist;
         }
      }
   }

   /**
    * The source playlist is being replaced by its expansion: the service lets it go, and takes
    * the manager's expanded playlist (with the same current track and state) when next asked.
    */
   static void onPlaylistExpanded(Playlist source)
   {
      AudioService service = instance;
      if (service != null && source != null && service.playlist != null && service.playlist.isSameAs(source))
      {
         // Kept only so that getPlaylist can later carry its index and state over to the expanded
         // playlist.
         service.expandedSource = service.playlist;
         service.playlist = null;
      }
   }

   /** The new copy of a playlist goes on from the old one's current track and state. */
   private static void takeOver(Playlist copy, Playlist old)
   {
      // Example: an old playlist at index 3 and Paused gives a copy at index 3 and Paused.
      copy.setCurrentIndex(old.getCurrentIndex());
      copy.state = old.state;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      // A playlist set directly cancels any pending hand-over from an expansion.
      expandedSource = null;
   }

   public Playlist getPlaylist()
   {
      if (playlist != null)
         return playlist;
      // With no held playlist, the manager's one is used. It is not stored, so each call asks the
      // manager again.
      Playlist managed = Podcast37264_PlaylistManager.getPlaylist();
      // The hand-over happens once, on the first call that finds the expanded playlist, and
      // clearing expandedSource stops it from repeating.
      if (expandedSource != null && managed != null && managed != expandedSource && managed.isSameAs(expandedSource))
      {
         takeOver(managed, expandedSource);
         expandedSource = null;
      }
      return managed;
   }

   public void setAutoStart(boolean autoStart)
   {
      this.autoStart = autoStart;
   }

   public AudioItem getCurrentItem()
   {
      // Never null. Before any track loads, callers get a blank AudioItem whose fileUrl is null.
      return (currentItem != null ? currentItem : new AudioItem());
   }

   public PlaybackState getPlaybackState()
   {
      return state;
   }

   public boolean isPlaying()
   {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlaybackState.Paused;
   }

   /** The player has its track prepared: playing or paused. */
   public boolean isPrepared()
   {
      return state == PlaybackState.Playing || state == PlaybackState.Paused;
   }

   public boolean isStreaming()
   {
      return streaming;
   }

   public boolean isFromCache()
   {
      return fromCache;
   }

   public int getDuration()
   {
      // The player is queried only in Playing or Paused. In every other state these getters return
      // fixed values instead.
      return (isPrepared() ? player.getDuration() : 0);
   }

   /** The position in ms, or -1 when no track is prepared. */
   public int getPosition()
   {
      return (isPrepared() ? player.getCurrentPosition() : -1);
   }

   public void seekTo(int positionMs)
   {
      if (isPrepared())
         player.seekTo(positionMs);
   }

   public int getPlayerType()
   {
      return playerType;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new LocalBinder<>(this);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      instance = this;
   }

   @Override
   public void onDestroy()
   {
      // The pending position task is removed before the player is released.
      handler.removeCallbacks(positionTask);
      if (player != null)
      {
         player.release();
         player = null;
      }
      // Sends a final Stopped broadcast, so screens stop showing playback.
      if (state != PlaybackState.Stopped)
         setState(PlaybackState.Stopped);
      // Cleared only when it still points at this service.
      if (instance == this)
         instance = null;
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A null intent matches no action and does nothing. START_NOT_STICKY keeps the system from
      // recreating the service after killing it.
      String action = (intent != null ? intent.getAction() : null);
      if ("clar.amharicquran.luna.audio.action.PLAY".equals(action))
      {
         playerType = intent.getIntExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", playerType);
         // A missing SEEK_TO gives -1, which play treats as no seek.
         play(intent.getIntExtra("clar.amharicquran.luna.extra.TRACK_INDEX", -1),
            intent.getIntExtra("clar.amharicquran.luna.extra.SEEK_TO", -1));
      }
      else if ("clar.amharicquran.luna.audio.action.PAUSE".equals(action))
      {
         // Only a playing track can pause. In any other state the request is ignored.
         if (state == PlaybackState.Playing)
         {
            player.pause();
            setState(PlaybackState.Paused);
         }
      }
      else if ("clar.amharicquran.luna.audio.action.STOP".equals(action))
      {
         // reset returns the player to idle but keeps it for the next PLAY.
         if (player != null)
            player.reset();
         if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
      }
      return START_NOT_STICKY;
   }

   /**
    * Plays track index of the playlist from seekTo ms. The paused current track resumes; any
    * other track is loaded from its cached file when it has one, else streamed from its URL.
    */
   private void play(int index, int seekTo)
   {
      Playlist list = getPlaylist();
      if (list == null || !list.isValidIndex(index))
         return;

      // Resume path: the track is paused, the index is the same, and it is still current in the
      // playlist. Example: paused on track 2, PLAY 2 with SEEK_TO 30000 seeks to 30 s and starts
      // without preparing again.
      if (state == PlaybackState.Paused && index == currentTrackIndex && list.getCurrentIndex() == index)
      {
         if (seekTo >= 0)
            player.seekTo(seekTo);
         player.start();
         setState(PlaybackState.Playing);
         return;
      }

      // Any queued position update for the old track is dropped before switching.
      handler.removeCallbacks(positionTask);
      list.setCurrentIndex(index);
      currentTrackIndex = index;
      currentItem = list.getItem(index);
      // A negative seek becomes 0, so onPrepared does not seek.
      seekOnPrepared = Math.max(seekTo, 0);

      String path = null;
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
      if (cacheMap != null && cacheMap.isDownloaded(currentItem.fileUrl))
         path = cacheMap.getPath(currentItem.fileUrl);
      // The cache is used only when the item is marked downloaded, has a non-empty path and the
      // file still exists. Otherwise the URL is streamed. Example: marked downloaded but with the
      // file deleted gives fromCache false and streaming true.
      fromCache = (path != null && path.length() > 0 && new File(path).exists());
      streaming = !fromCache;

      if (player == null)
      {
         player = new MediaPlayer();
         player.setOnPreparedListener(this);
         player.setOnCompletionListener(this);
         player.setOnErrorListener(this);
      }
      else
         player.reset();

      try
      {
         player.setDataSource(fromCache ? path : currentItem.fileUrl);
      }
      catch (IOException | RuntimeException e)
      {
         player.reset();
         setState(PlaybackState.Stopped);
         broadcastError();
         return;
      }
      // Preparation runs in the background, and onPrepared or onError carries on from there.
      player.prepareAsync();
      setState(PlaybackState.Preparing);
   }

   @Override
   public void onPrepared(MediaPlayer mp)
   {
      // Only a positive position seeks, so 0 starts at the beginning.
      if (seekOnPrepared > 0)
         mp.seekTo(seekOnPrepared);
      if (autoStart)
      {
         mp.start();
         setState(PlaybackState.Playing);
      }
      else
         setState(PlaybackState.Paused);
   }

   /** Moves on to the next track of the playlist; after the last one the player stops. */
   @Override
   public void onCompletion(MediaPlayer mp)
   {
      Playlist list = getPlaylist();
      // Counted from currentTrackIndex. Example: after index 2, TRACK_CHANGED carries 3 and
      // play(3, 0) loads it from the start. When next is not a valid index, the player stops
      // instead.
      int next = currentTrackIndex + 1;
      if (list != null && list.isValidIndex(next))
      {
         Intent intent = new Intent("clar.amharicquran.luna.broadcast.TRACK_CHANGED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("clar.amharicquran.luna.extra.TRACK_INDEX", next);
         // Broadcast before play, so receivers learn the new index before the state changes that
         // play sends.
         broadcastManager.sendBroadcast(intent);
         play(next, 0);
      }
      else
         setState(PlaybackState.Stopped);
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra)
   {
      // reset returns the player to idle so the next PLAY can set a source. Returning true marks
      // the error as handled, so MediaPlayer does not call onCompletion as well.
      mp.reset();
      setState(PlaybackState.Stopped);
      broadcastError();
      return true;
   }

   /** Sent after the Stopped state, so that the screen's error status is not cleared by it. */
   private void broadcastError()
   {
      Intent intent = new Intent("clar.amharicquran.luna.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Records the state in the service and its playlist, shows it in the cache status of the track
    * (unless the track is being downloaded) and broadcasts it. Position updates run while playing.
    */
   private void setState(PlaybackState newState)
   {
      state = newState;
      // getPlaylist may take over an expanded playlist here, so the new state lands on whichever
      // playlist is current.
      Playlist list = getPlaylist();
      if (list != null)
         list.state = newState;

      AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
      // Preparing leaves the cache status alone. It changes only when the track plays, pauses or
      // stops.
      if (cacheMap != null && currentItem != null && newState != PlaybackState.Preparing)
      {
         CacheItem.CacheState cacheState = cacheMap.getStatus(currentItem.fileUrl);
         // A queued or downloading track keeps that status, so the download display is not
         // overwritten by playback.
         if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING)
         {
            if (newState == PlaybackState.Playing)
               cacheMap.setStatus(currentItem.fileUrl, fromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            else if (newState == PlaybackState.Paused)
               cacheMap.setStatus(currentItem.fileUrl, CacheItem.CacheState.PAUSED);
            else
               cacheMap.setStatus(currentItem.fileUrl, CacheItem.CacheState.STOPPED);
         }
      }

      // Removed on every change and posted again only for Playing, so at most one position task is
      // ever queued.
      handler.removeCallbacks(positionTask);
      if (newState == PlaybackState.Playing)
         handler.postDelayed(positionTask, 1000);

      Intent intent = new Intent("clar.amharicquran.luna.broadcast.STATE_CHANGED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("clar.amharicquran.luna.extra.STATE", newState.name());
      intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", playerType);
      // getCurrentItem gives a blank item when no track is loaded, so this extra is never null.
      intent.putExtra("clar.amharicquran.luna.extra.CURRENT_ITEM", getCurrentItem());
      broadcastManager.sendBroadcast(intent);
   }
}
