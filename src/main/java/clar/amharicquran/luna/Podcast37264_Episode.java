/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound local services: an audio player and an audio cache. onStart loads the
 * playlist, shows the track, binds both services and registers three local broadcast receivers,
 * and onStop saves the cache, unbinds and unregisters them. The services report state, position,
 * track, download and cache changes by broadcast, and each receiver acts only when the broadcast's
 * track or file URL matches the track on screen. The playlist, trackIndex and the two service
 * references are state shared by nearly every method, and the service references stay null until
 * their connection callbacks run.
 */
package clar.amharicquran.luna;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37264_Episode extends AndromoActivity
{
	/**
	 * Position of this screen's class name in the activity class array, found in onCreate; it
	 * stays -1 when no entry matches.
	 */
	int activityIndex = -1;

	/**
	 * Static switch shared by all instances; it gates the download items in the context menu and
	 * the download branch of onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One gate shared by every instance; isAdsEnabled asks it whether ads may show for this
	 * screen.
	 */
	private static AdGate adGate = new AdGate();


	/**
	 * Set only once the connection delivers a service. audioBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop still unbinds when the
	 * connection never arrived.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	/**
	 * Null until onServiceConnected and again after a disconnect or onStop, so every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Same pair of flags as for the audio service, but cacheServiceBound becomes true even when
	 * the binder yields no service.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Local broadcasts stay inside the app process; all three receivers are registered on this
	 * manager in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Index into playlist of the track on screen; -1 means none. Only showTrack assigns it, and
	 * only when the playlist has an item at that index. It is saved under the key "Track".
	 */
	private int trackIndex = -1;

	/**
	 * Reloaded from preferences in every onStart. With STREAM an uncached track plays from its
	 * URL; with any other mode it is downloaded to the cache instead.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Menu item references are null until onCreateOptionsMenu runs; updateCacheMenuItems,
	 * updateGotoCurrentItem and onPrepareOptionsMenu toggle their visibility.
	 */
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	private int headerColor;
	private int themeColor = 0xDFFFFFFF; // default icons color

	/**
	 * View references below are looked up lazily on first use and then reused; onStop clears
	 * statusText and seekBar so they are found again afterwards.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// The entire area containing the play/pause button, seek bar, and time labels
	private View buttonsView;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;

	private ProgressBar downloadProgressBar;

	/**
	 * Taken from Podcast37264_PlaylistManager or adopted from the audio service when the service
	 * holds an equal playlist.
	 */
	private Playlist playlist;


	/**
	 * Delegates to the shared AdGate with the fixed key "none".
	 */
	@Override
	protected final boolean isAdsEnabled()
	{
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final String getScreenName()
	{
		return "Podcast Episode";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The cache service's status takes priority, and playingState is used only when that status is
	 * NONE or the cache service is not bound. For example, a file the cache reports as DOWNLOADED
	 * shows DOWNLOADED while it plays, while an uncached file shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState playingState)
	{
		CacheItem.CacheState state =
				(audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE);
		if (state != CacheItem.CacheState.NONE)
			return state;
		return playingState;
	}

	@Override
	protected final boolean hasToolbar()
	{
		return true;
	}

	@Override
	protected final String getActivityTitleText()
	{
		return getString(R.string.Podcast37264_activity_title);
	}

	/**
	 * A background color of -1 means none was supplied, so the header and control areas keep their
	 * layout colors.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int primaryColor)
	{
		// Apply background color to header and control areas
		if (backgroundColor != -1)
		{
			headerColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(headerColor);

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(headerColor);
		}

		applyThemeColor(primaryColor);
	}

	/**
	 * Passing -1 resolves the color from the toolbar_theme attribute. When that attribute cannot
	 * be resolved, themeColor keeps its previous value, which starts as the default icon color.
	 * SRC_IN tinting keeps each icon's shape and replaces its colors.
	 */
	private void applyThemeColor(int color)
	{
		// Use -1 to indicate get theme color
		if (color == -1)
		{
			int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (colorAttr != 0)
			{
				color = ThemeUtils.getColorFrom(ThemeUtils.resolveTypedValue(this, colorAttr));
				themeColor = color;
			}
		}
		else
			themeColor = color;

		// Apply theme color to standard UI elements
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(themeColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(themeColor);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(themeColor);
		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(themeColor);
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(themeColor);
	}

	// Show status messages
	private void showCacheState(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	// Plays the current track in the given mode
	private void playWithMode(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
			// extra refers to this playlist. Player type 2 marks playback as started from this
			// screen type.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isCurrent() || item.isPlayable())
				{
					// Play from the saved position
					Intent intent =
						new Intent("clar.amharicquran.luna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("clar.amharicquran.luna.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 2);
					// The seek bar's progress is in milliseconds, the same unit as its max. It is
					// also written to the cache as the file's progress, so the position survives
					// leaving the screen.
					int seek = getSeekPosition();
					intent.putExtra("clar.amharicquran.luna.extra.SEEK_TO", seek);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.fileUrl, seek);

					// Show the status
					showCacheState(CacheItem.CacheState.PLAYING);

					startAudioService(intent);
				}
				else if (!item.isStreamOnly() && item.isDownloadable())
				{
					// Check for playback options
					if (audioCacheService == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else if (audioCacheService.isInCache(item.fileUrl))
					{
						// Play from the cache
						Intent intent =
							new Intent("clar.amharicquran.luna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("clar.amharicquran.luna.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 2);
						int seek = getSeekPosition();
						intent.putExtra("clar.amharicquran.luna.extra.SEEK_TO", seek);
						audioCacheService.setProgress(item.fileUrl, seek);

						// Show the status
						boolean isStreaming = false;
						if (audioService != null)
						{
							AudioItem currentItem = audioService.getCurrentItem();
							isStreaming = isCurrentFile(currentItem.fileUrl) && audioService.isStreaming();
						}
						CacheItem.CacheState state =
								(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						showCacheState(state);

						startAudioService(intent);
					}
					else
					{
						if (mode == PlayMode.STREAM)
						{
							// Play from the saved position
							Intent intent =
								new Intent("clar.amharicquran.luna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("clar.amharicquran.luna.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 2);
							int seek = getSeekPosition();
							intent.putExtra("clar.amharicquran.luna.extra.SEEK_TO", seek);
							// audioCacheService is known to be non-null here because the null case
							// was handled by the first branch of this if chain.
							audioCacheService.setProgress(item.fileUrl, seek);

							// Show the status
							boolean isCaching = false;
							if (audioService != null)
							{
								AudioItem currentItem = audioService.getCurrentItem();
								isCaching = isCurrentFile(currentItem.fileUrl) && audioService.isFromCache();
							}
							CacheItem.CacheState state =
									(isCaching ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							showCacheState(state);

							startAudioService(intent);
						}
						else if (isDownloadable(item.fileUrl))
						{
							String fileUrl = item.fileUrl;
							if (fileUrl != null && fileUrl.length() > 0)
							{
								if (ConnectionState.isStorageReady())
								{
									// The position is saved before the download starts, so
									// playback after the download can begin where the seek bar
									// stood.
									audioCacheService.setProgress(item.fileUrl, getSeekPosition());
									// A false return means the download could not be started, and
									// only a toast reports it.
									if (!audioCacheService.download(fileUrl, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * startService runs first so that the service keeps running after this screen unbinds. The
	 * first call binds and leaves the UI refresh to onServiceConnected. Later calls refresh
	 * directly because that callback will not run again.
	 */
	private void startAudioService(Intent intent)
	{
		// Ensure the audio service is also started
		startService(intent);

		// Bind to the audio service if not yet bound
		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Ensure the seek and play/pause buttons are updated
			refreshPlaybackUi();
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The listener on the whole buttons area
	 * is swapped to match, so a tap there pauses while playing and plays otherwise.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			// Whenever the buttons area is tapped, toggle play and pause
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is not bound. Any other state than the four listed,
	 * including NONE, counts as downloadable.
	 */
	private boolean isDownloadable(String fileUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
		return !(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ||
				state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
	}

	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Null and empty URLs never match, and getCurrentFileUrl returns "" when no track is shown, so
	 * broadcasts without a file never update the screen.
	 */
	private boolean isCurrentFile(String fileUrl)
	{
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(text);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}

	private void updateCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
			showCacheState(audioCacheService.getStatus(fileUrl));
	}

	/**
	 * Compares each item's current visibility with the wanted one and invalidates the menu only
	 * when something changed. This matters because download progress broadcasts call this method
	 * repeatedly. With no cache service or playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean isDirty = false;

		if (audioCacheService != null && playlist != null)
		{
			String fileUrl = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);
			// This local flag shadows the isDownloadable method. It is true when the item allows
			// downloading and no cached copy exists yet.
			boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isInCache(fileUrl));

			// Download
			if (downloadMenuItem != null)
			{
				boolean isVisible = downloadMenuItem.isVisible();
				boolean shouldBeVisible = (isDownloadable && isDownloadable(fileUrl));
				if (isVisible != shouldBeVisible)
				{
					downloadMenuItem.setVisible(shouldBeVisible);
					isDirty = true;
				}
			}

			// Cancel download
			if (cancelDownloadMenuItem != null)
			{
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				// Here Cancel download is shown only while the state is DOWNLOADING;
				// onPrepareOptionsMenu also shows it for QUEUED.
				boolean shouldBeVisible = (isDownloadable &&
					(audioCacheService != null && audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING));
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
					isDirty = true;
				}
			}

			// Delete
			if (deleteMenuItem != null)
			{
				boolean isVisible = deleteMenuItem.isVisible();
				boolean shouldBeVisible = (audioCacheService.isInCache(getCurrentFileUrl()));
				if (isVisible != shouldBeVisible)
				{
					deleteMenuItem.setVisible(shouldBeVisible);
					isDirty = true;
				}
			}
		}
		else // No cache service or no playlist loaded
		{
			// Download
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				isDirty = true;
			}

			// Cancel download
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				isDirty = true;
			}

			// Delete
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				isDirty = true;
			}
		}

		// Rebuild the options menu since item visibility has changed
		if (isDirty)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Clears the seek bar and the elapsed time label, leaving the total time as it is.
	 */
	private void resetProgressDisplay()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Returns "" rather than null, so callers can compare it with equals without a null check.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.fileUrl;
		}
		return "";
	}

	/**
	 * Displays the item at index and makes it the shown track. An index with no item changes
	 * nothing. The text fields are filled first, then the cache status, saved position and
	 * duration, then the menus, and finally the controls are synced with the audio service's
	 * state.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String relDate = "";
				String date = item.date;
				// A date that parses is shown as an abbreviated time span relative to now at
				// minute resolution; an unparsable date is shown as its raw text.
				if (date != null && date.length() > 0)
				{
					Date d = DateParser.parse(date);
					Date now = new Date();

					// If we successfully parsed the date, use it in the description summary
					if (d != null)
					{
						relDate = DateUtils.getRelativeTimeSpanString(d.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						relDate = date;
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(title);

				// Track N of Total
				tv = (TextView)findViewById(R.id.track_text);
				// The position label is 1-based. For example, index 0 in a 12-item playlist shows
				// x_of_y filled with 1 and 12.
				String status = "";
				if (trackIndex != -1 && playlist != null)
				{
					status = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null)
					{
						tv.setText(status);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Date
				tv = (TextView)findViewById(R.id.date_text);
				if (relDate != null && relDate.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(relDate);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null)
				{
					tv.setText(description != null ? description : getString(R.string.no_description));
				}

				// artist starts as the empty string, so with this value the else branch hides the
				// heading, the divider line and the artist text.
				String artist = "";
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Update the cache status after the current track has been updated
				updateCacheStatus(item.fileUrl);

				// If not downloading, hide the download progress bar
				CacheItem.CacheState state =
						(audioCacheService != null ? audioCacheService.getStatus(item.fileUrl) : CacheItem.CacheState.NONE);
				if (state != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Restore the saved position
				restoreSavedProgress(item.fileUrl);

				// The seek bar max is in milliseconds: a 90 second item gives 90000, which matches
				// the positions written to the seek bar elsewhere.
				if (item.durationSeconds > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));

					// Set the max duration on the seekbar
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoCurrentItem();
				updateCacheMenuItems();

				// Update player current played time
				if (audioService != null)
				{
					updateControlButtons(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopStatusBlink();
						CacheItem.CacheState s =
								resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						showCacheState(s);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						// While paused, the elapsed time label blinks.
						startStatusBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgressDisplay();
						stopStatusBlink();
						CacheItem.CacheState s =
								resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						showCacheState(s);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopStatusBlink();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								// "Buffering" is shown only for a downloadable item with no cached
								// copy; other items keep their current status text.
								if (currentItem.isDownloadable())
								{
									// If the cache file does not exist, we are buffering from stream
									if (audioCacheService == null || !audioCacheService.isInCache(currentItem.fileUrl))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Callers check the return value and then use the seekBar field, which this call has just
	 * filled.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * True when the service holds an equal playlist, whichever of its tracks it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Adds the check that the service's current track is the one on screen.
	 */
	private boolean isCurrentTrackActive()
	{
		return ((audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
			(audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * Does nothing unless the service is on this playlist and on the shown track. The cache is
	 * marked PAUSED before the PAUSE intent is sent to the service.
	 */
	private void pausePlayback()
	{
		if ((audioService != null && playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)))
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

			Intent intent =
				new Intent("clar.amharicquran.luna.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Only positive saved positions are applied; a position of 0 leaves the seek bar as it is.
	 */
	private void restoreSavedProgress(String fileUrl)
	{
		if (audioCacheService != null)
		{
			int seek = audioCacheService.getProgress(fileUrl);
			if (seek > 0 && (getSeekBar() != null ))
			{
				seekBar.setProgress(seek);
				setCurrentTimeText(TimeFormatter.formatTime(seek));
			}
		}
	}

	/**
	 * Returns 0 when the seek bar is missing, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * The item is visible when the service plays this playlist and its current index differs from
	 * the shown track. For example, with the service on track 4 and track 2 on screen, it shows.
	 * The menu is invalidated only on a change.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentMenuItem != null)
		{
			// Go to current track
			boolean isVisible = gotoCurrentMenuItem.isVisible();
			boolean showMenuItem = 
				(audioService != null && trackIndex != -1) &&
					(isPlaylistPlaying() && (playlist != null && playlist.getCurrentIndex() != trackIndex));
			if (isVisible != showMenuItem)
			{
				gotoCurrentMenuItem.setVisible(showMenuItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Each run flips the elapsed time label between visible and invisible; the timer's handler,
	 * task, interval and running fields are used directly by the start and stop methods below.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Toggle blinker visibility
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	private boolean statusBlinkVisible;

	// Start the blinking timer
	private void startStatusBlink()
	{
		if (blinkTimer != null)
		{
			BlinkTimer timer = blinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	// Stop the blinking timer
	private void stopStatusBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the audio service when the bind completes. A binder that yields no service leaves
	 * this screen unbound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService == null)
				return;
			audioServiceBound = true;

			refreshPlaybackUi();

			// With an equal playlist, the service's own instance is adopted so both share one
			// current index and state. With a different playlist, ours replaces it only when the
			// service is not preparing, playing or paused, so other playback is not cut off. An
			// empty or missing service playlist is replaced at once.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing ||
								servicePlaylist.state == AudioService.PlaybackState.Playing ||
								servicePlaylist.state == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The goto-current and cache items depend on the service being present, so the
				// menu is rebuilt now.
				supportInvalidateOptionsMenu();

				// Restarts the blinking label when the service is paused on the track shown here.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matches(audioService.getCurrentItem()))
					{
						startStatusBlink();
					}
				}
			}
			else // Attempt to sync the playing playlist
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						// Ensure the parent class for the active playlist matches this class
						String thisClassName = Podcast37264_Episode.this.getClass().getName();
						if (thisClassName.equals(servicePlaylist.className) ||
							(thisClassName.contains(servicePlaylist.classNameFragment)))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * After connecting, the cache switches to the shared file "audio_cache.dat" and then merges
	 * and deletes the podcast-specific file. Then the shown track's status, saved position and
	 * menu items are refreshed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.switchCacheFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast37264_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.fileUrl);

						// The saved position is restored only when the service is not on this
						// track; otherwise it would fight the live position updates.
						boolean isAudioServicePlaying =
							(audioService != null &&
							 (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));

						// Restore the last playback time position while paused
						if (!isAudioServicePlaying)
							restoreSavedProgress(item.fileUrl);
					}

					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles broadcasts from the audio service. STATE_CHANGED updates the controls only when the
	 * sender is player type 2 and its item matches the playlist's current item, which must be the
	 * track on screen. Any other state broadcast resets the display to stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("clar.amharicquran.luna.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("clar.amharicquran.luna.extra.STATE");
				int playerType = intent.getIntExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("clar.amharicquran.luna.extra.CURRENT_ITEM");

				boolean isPlayerAlive =
						(playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						(playlist.getCurrentIndex() == trackIndex) &&
						audioItem.matches(playlist.getCurrentItem()));

				if (isPlayerAlive)
				{
					// Update play and pause button visibility
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					boolean isPlaying = (playbackState == AudioService.PlaybackState.Playing);
					updateControlButtons(isPlaying);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopStatusBlink();
						CacheItem.CacheState s =
								resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						showCacheState(s);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startStatusBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgressDisplay();
						stopStatusBlink();
						CacheItem.CacheState s =
								resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						showCacheState(s);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopStatusBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isDownloadable())
								{
									// If the cache file does not exist, we are buffering from stream
									if (audioCacheService == null || !audioCacheService.isInCache(item.fileUrl))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					boolean isNowPlaying = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					if (isNowPlaying)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					resetProgressDisplay();
					updateControlButtons(false);
					stopStatusBlink();
				}
			}
			else if ("clar.amharicquran.luna.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("clar.amharicquran.luna.extra.FILE");
				if (isCurrentFile(file))
				{
					int currentTime = intent.getIntExtra("clar.amharicquran.luna.extra.SEEK_POSITION", 0);
					// Update the seek bar position
					if (getSeekBar() != null)
					{
						// Adjust the seek bar
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.formatTime(currentTime));
					}
					// Save progress into the cache
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, currentTime);
					}
				}
			}
			else if ("clar.amharicquran.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("clar.amharicquran.luna.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local variable shadows the field; the new track is shown only when it
				// differs from the one on screen.
				int trackIndex = intent.getIntExtra("clar.amharicquran.luna.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast37264_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("clar.amharicquran.luna.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
	 * broadcast's file URL is the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("clar.amharicquran.luna.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
				if (filename != null)
				{
					// Either of the two cache files finishing its load can change whether the
					// track is cached, so the menu items are refreshed.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast37264_cache.dat"))
					{
						updateCacheMenuItems();
					}
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					updateCacheMenuItems();
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"clar.amharicquran.luna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both a finished download and a file already in the cache mark it DOWNLOADED.
				// When the service reports a position other than -1, that position is stored
				// together with the status; otherwise only the status is stored.
				final String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				// The file has been saved to the cache. Ensure the status controls updated.
				if (fileUrl != null && fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();

					showCacheState(CacheItem.CacheState.DOWNLOADED);

					// Update the cache time position
					if (fileUrl != null && audioCacheService != null && playlist != null)
					{
						int seek = -1;
						if (audioService != null)
							seek = audioService.getPosition();
						if (seek != -1)
							audioCacheService.setProgressAndStatus(fileUrl, seek, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fileUrl, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.DELETED".equals(action))
			{
				// A deletion first shows the "deleted" text. After 4500 ms the status returns to
				// the playback state, or to the cache status when not playing or paused, and the
				// menu items are refreshed.
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					setStatusText(context.getString(R.string.status_deleted));

					// Change status text to the audio status
					if (handler != null)
					{
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheState(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheState(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
								}
								else if (audioCacheService != null)
								{
									showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
								}

								updateCacheMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast37264_Episode.this, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					showCacheState(CacheItem.CacheState.CANCELLED);

					updateCacheMenuItems();
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors carry the file in the FILE extra, not FROM_URI. A non-empty message
				// is shown through the error_message format; otherwise the generic ERROR label
				// appears.
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FILE");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					String message = intent.getStringExtra("clar.amharicquran.luna.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						showCacheState(CacheItem.CacheState.ERROR);
					}

					updateCacheMenuItems();
				}
			}
			else if ("clar.amharicquran.luna.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (fileUrl.equals(getCurrentFileUrl()))
					{
						String stateName = intent.getStringExtra("clar.amharicquran.luna.extra.STATUS");
						if (stateName != null)
						{
							// The status extra must name a CacheState constant, because valueOf
							// throws for any other string.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);

							showCacheState(state);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts for the shown file: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("clar.amharicquran.luna.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					long current = intent.getLongExtra("clar.amharicquran.luna.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("clar.amharicquran.luna.extra.TOTAL_BYTES", 0);

					// A positive total allows a percentage and a progress bar; with a total of 0
					// the size is unknown, so only the bytes received so far are shown.
					if (total > 0)
					{
						// Show %, current bytes, and total bytes
						setStatusText(TimeFormatter.formatProgress(context, current, total,
							context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values go through the same toKb conversion, so the bar's ratio
						// matches the byte ratio; the bar hides once progress reaches max.
						int progress = TimeFormatter.toKb(current);
						int max = TimeFormatter.toKb(total);
						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(progress);
							downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Show current bytes
						setStatusText(TimeFormatter.formatBytes(context, current,
							context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}
			}
			else if ("clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					showCacheState(CacheItem.CacheState.CANCELLED);

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
			else if ("clar.amharicquran.luna.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
				if (fileUrl != null &&
					fileUrl.length() > 0 &&
					fileUrl.equals(getCurrentFileUrl()))
				{
					String message = intent.getStringExtra("clar.amharicquran.luna.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						showCacheState(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
		}
	}

	// Context Menus
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);

		// The framework can pass a null menu here, and then there is nothing to fill.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFileUrl()))
			{
				if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
				{
					// Download and Play
					addMenuItemIfAbsent(menu, Menu.FIRST + 10, R.string.audio_context_menu_download_and_play);
					// Download
					addMenuItemIfAbsent(menu, Menu.FIRST + 11, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					// Cancel download
					addMenuItemIfAbsent(menu, Menu.FIRST + 12, R.string.audio_context_menu_cancel_download);
				}

				// Stream from URL
				boolean isAvailableToStream = false;
				String fileUrl = getCurrentFileUrl();
				if (audioCacheService != null)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					isAvailableToStream = !(state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING ||
										state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.PAUSED);
				}

				if (isAvailableToStream)
				{
					addMenuItemIfAbsent(menu, Menu.FIRST + 13, R.string.audio_context_menu_stream);
				}

				// Pause
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
				}

				// Stop
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop
					addMenuItemIfAbsent(menu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isCurrentTrackActive is false, so the condition short-circuits
				// and Play is always added.
				if (audioService == null)
				{
					if (!(isCurrentTrackActive() && audioService.isPlaying()))
					{
						// Play
						addMenuItemIfAbsent(menu, Menu.FIRST + 14, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!(isCurrentTrackActive() && audioService.isPlaying()))
					{
						// Play
						addMenuItemIfAbsent(menu, Menu.FIRST + 14, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						// Pause
						addMenuItemIfAbsent(menu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Stop
						addMenuItemIfAbsent(menu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
					}
				}
			}

			// The seekBar field is used directly, so Rewind appears only once the seek bar has
			// been found and its position is past zero.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					// Rewind
					addMenuItemIfAbsent(menu, Menu.FIRST + 17, R.string.audio_context_menu_rewind);
				}
			}

			if (audioCacheService.isInCache(getCurrentFileUrl()))
			{
				// Delete
				addMenuItemIfAbsent(menu, Menu.FIRST + 18, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not yet present, so overlapping conditions cannot add it
	 * twice. The ids Menu.FIRST + 10 to + 18 are handled in onContextItemSelected.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
	}

	// VIEW CLICK LISTENERS
	// Play clicked
	private final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays in the mode loaded from preferences in onStart.
		 */
		public void onClick(View v)
		{
			// Restore the saved position by default
			playWithMode(playbackMode);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	// Pause clicked
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// EVENT HANDLERS
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and the track position. The episode controls are inflated into the
		// ViewStub, and context menus are registered on the play button, the pause button and the
		// whole buttons area, so a long press on any of them opens the context menu.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		initViews();

		// Buttons to play, pause, etc.
		ViewStub audioLayout = (ViewStub)findViewById(R.id.music_controls);
		if (audioLayout != null)
		{
			audioLayout.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated controls view keeps the ID from its own layout rather
			// than taking a new one.
			audioLayout.setInflatedId(View.NO_ID);
			View audioView = audioLayout.inflate();
			// When inflation yields no view, the stub is hidden so it takes no space.
			if (audioView == null)
				audioLayout.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			// Attach the context menu to the buttons area
			registerForContextMenu(buttonsView);
		}

		// Determine the activity position
		if (activityIndex == -1)
		{
			int[] activityClasses =
				new int[] {
					  R.array.activity_000_classes
				};
			end_find_activity:
			for (int i = 0; i <= 0; i ++)
			{
				String[] classNames =
					getResources().getStringArray(activityClasses[i]);
				String className = getPackageName() + ".";
				for (int j = 0, len = classNames.length; j < len; j ++)
				{
					String name = className + classNames[j];
					if ("clar.amharicquran.luna.Podcast37264".equals(name))
					{
						activityIndex = j;
						break end_find_activity;
					}
				}
			}
		}

		if (savedInstanceState != null)
		{
			// The saved track index is restored here, and onStart shows it once the playlist has
			// been loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// Retrieve the track to show, if the playlist is available
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37264_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}

		// Loads an ad into the content ad area of this layout.
		PreferenceHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 resolves the icon color from the current theme.
		applyThemeColor(-1); // Set the current theme color
	}

	/**
	 * Reused for a new intent: the manager's playlist replaces the current one when present, and
	 * an index of -1 keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist servicePlaylist = Podcast37264_PlaylistManager.getPlaylist();
			if (servicePlaylist != null)
			{
				playlist = servicePlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Loads the playlist and shows a track, reads the play mode, binds both services,
		// registers the receivers and refreshes the controls. onStop undoes the binding and
		// registration.
		super.onStart();

		if (playlist == null)
			playlist = Podcast37264_PlaylistManager.getPlaylist();

		if (playlist != null)
		{
			// If a track is already set, show it
			if (this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else // Otherwise show the track passed in the intent
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Get the default play mode for this activity
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the Audio service
		if (!audioServiceBound && !audioBindRequested)
		{
			// Bind to local audio service
			audioBindRequested = true;
			// The START intent with player type 2 creates the service if needed; playback begins
			// only later through a PLAY intent.
			Intent intent = new Intent("clar.amharicquran.luna.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("clar.amharicquran.luna.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the Audio Cache service
		if (!cacheServiceBound && !cacheBindRequested)
		{
			// Start local audio cache service
			cacheBindRequested = true;
			Intent intent =
					new Intent("clar.amharicquran.luna.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after this screen
			// unbinds, so downloads can continue. BIND_IMPORTANT raises its priority while bound.
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When already bound, the merge into the shared cache file is repeated, as in the
			// connection callback.
			if (cacheServiceBound)
			{
				if (audioCacheService != null)
				{
					// Merge the playlist cache with the app cache
					audioCacheService.switchCacheFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Podcast37264_cache.dat");
				}
			}
		}

		// Setup broadcast receivers
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("clar.amharicquran.luna.broadcast.STATE_CHANGED");
			filter.addAction("clar.amharicquran.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("clar.amharicquran.luna.broadcast.POSITION_CHANGED");
			filter.addAction("clar.amharicquran.luna.broadcast.TRACK_CHANGED");
			filter.addAction("clar.amharicquran.luna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.PROGRESS");
			filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED");
			filter.addAction("clar.amharicquran.luna.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.DELETED");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.CANCELLED");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.ERROR");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.LOADED");
			filter.addAction("clar.amharicquran.luna.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Update the playback controls
		refreshPlaybackUi();
	}

	/**
	 * Looks up the seek bar again and syncs it with the service. When the service is prepared on
	 * this track, the live duration and position are used and the 1000 ms updater starts if
	 * playing. Otherwise the cache's saved position is shown. It also installs the drag listener
	 * and updates the play and pause buttons.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isPlayerAlive =
						((playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
						 (audioService.currentTrackIndex == trackIndex));

				if (audioService.isPrepared() && isPlayerAlive)
				{
					seekBar.setMax(audioService.getDuration());
					int progress = audioService.getPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					AudioItem item = null;
					if (playlist != null)
						item = playlist.getItem(trackIndex);
					if (audioCacheService != null && item != null)
					{
						int pos = audioCacheService.getProgress(item.fileUrl);
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				// SeekBar should listen to update drag changes
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Seek when the user drags the slider and save the new position
							if (fromUser && audioService != null)
							{
								if ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
									(audioService.currentTrackIndex == trackIndex))
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatTime(progress));

								if (audioCacheService != null)
									audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);

				updateControlButtons(audioService.isPlaying() && isPlayerAlive);
			}
		}
	}

	/**
	 * Refreshes the seek bar from the service once per second. It reposts itself only while
	 * playing, so a pause or stop ends the loop until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlayerAlive =
						((playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
						(audioService.currentTrackIndex == trackIndex));
				if (isPlayerAlive)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved before the service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds whenever a bind was requested, even if the connection never arrived, then resets
		// both flags so the next onStart binds again.
		if (audioServiceBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped, so later lookups use the current layout.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		// Ads are loaded into the content ad area of this layout as well as by the base class.
		PreferenceHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/* MENUS */
	private boolean showShareAction = true;

	/**
	 * Called after each menu invalidation and recomputes all visibility from scratch. Go to
	 * current shows when the service holds this playlist, its current index is set and differs
	 * from the shown track. The cache items need downloads enabled, a bound cache service and a
	 * playlist; otherwise all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    // Go to current track
        if (gotoCurrentMenuItem != null)
        {
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				boolean showMenuItem = (isPlaylistPlaying && (current != -1) && (current != trackIndex));
				gotoCurrentMenuItem.setVisible(showMenuItem);
			}
			else
			{
				gotoCurrentMenuItem.setVisible(false);
			}
        }

    	if (downloadsEnabled && audioCacheService != null && playlist != null)
    	{
    		boolean isDownloadable = false;
    		String fileUrl = getCurrentFileUrl();
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null && item.isDownloadable() && !audioCacheService.isInCache(fileUrl))
    		{
    			isDownloadable = true;
    		}

			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(isDownloadable && isDownloadable(fileUrl));
			}

			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
			}

    		if (deleteMenuItem != null)
        	{
        		deleteMenuItem.setVisible(audioCacheService.isInCache(getCurrentFileUrl()));
        	}
    	}
    	else
    	{
    		if (downloadMenuItem != null)
        	{
    			downloadMenuItem.setVisible(false);
        	}

        	if (cancelDownloadMenuItem != null)
        	{
        		cancelDownloadMenuItem.setVisible(false);
        	}

    		if (deleteMenuItem != null)
        	{
        		deleteMenuItem.setVisible(false);
        	}
    	}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        // References to the items are kept so that visibility can be changed later without
        // searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to menu item
        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareAction)
		{
			// Get the menu item
			MenuItem shareItem = menu.findItem(R.id.share);

			// Action options
			if (shareItem != null)
			{
				// Share is always shown as a toolbar action, with its share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        // The base class finishes inflating the menu and decides the return value.
        return super.inflateOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Jumps to the service playlist's current track, or shows a toast when there is none
			// or when no playlist is loaded.
			case R.id.goto_current_track:
				int current = -1;
				if (playlist != null)
				{
					current = playlist.getCurrentIndex();
					if (current != -1)
					{
						showTrack(current);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		        return true;
			// The shared text is the title, then any artist, album and formatted date in
			// parentheses, then a space and the file URL. For example, an item with an artist and
			// no album gives title (artist, date) url. With no playlist or no track, the activity
			// title is used as the subject instead.
			case R.id.share:
			{
				String str = "";
				String subject = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate)
						{
							str = title + " (";
							if (hasArtist)
							{
								str += artist;
								if (hasAlbum)
									str += ", " + album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										str += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								str += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										str += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									str += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							str += ")";
						}
						else
						{
							str = title;
						}
						str += " ";
						str += audioItem.fileUrl;
						subject = str;
					}
					// With no playlist or no track, the activity title is shared instead.
				}

				String sharedText = getString(R.string.listening_to, subject);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);
				return true;
			}
			case R.id.download:
				// Without a bound cache service, the download is requested through a DOWNLOAD
				// intent with autoplay turned off.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			case R.id.cancel_download:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					return true;
				}
			case R.id.delete:
				// Without a bound cache service, deletion is requested through a DELETE intent.
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
					return true;
				}
			// Seeks the service to 0 and stores 0 as the progress of the playlist's current item.
			// The seek bar is reset only when that item is the track on screen.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					// Update the cache with the new seek position
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.fileUrl, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Stop is sent only when the service holds this playlist.
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.audio.action.STOP",null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Opens the podcast preferences screen; the chosen play mode takes effect on the next
			// onStart.
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles the ids added by onCreateContextMenu. Cases that break rather than return fall
	 * through to the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case Menu.FIRST + 10: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request id from UniqueIds.next() keeps this PendingIntent
						// separate from others built the same way, so it does not replace an
						// earlier one. The intent is passed to the cache service, which uses it to
						// start playback after the download.
						int requestId = UniqueIds.next();
						String title = audioItem.title;
						PendingIntent autoPlayIntent = Podcast37264.createPlayIntent(this, playlist, trackIndex, title, requestId);

						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentFileUrl(), false, true, autoPlayIntent);
							break;
						}
						else
						{
							Intent intent = new Intent("clar.amharicquran.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY", true);
							intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
							break;
						}
					}
				}
				return true;
			case Menu.FIRST + 11: // Download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("clar.amharicquran.luna.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			case Menu.FIRST + 12: // Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					return true;
				}
			// Stream ignores the preferred play mode, so an uncached track plays from its URL
			// without downloading.
			case Menu.FIRST + 13: // Stream
				playWithMode(PlayMode.STREAM);
				break;
			case Menu.FIRST + 14: // Play
				playWithMode(playbackMode);
				break;
			case Menu.FIRST + 15: // Pause
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			case Menu.FIRST + 16: // Stop audio playback
				if (isPlaylistPlaying())
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.audio.action.STOP",null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case Menu.FIRST + 17: // Rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					// Update the cache with the new seek position
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.fileUrl, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case Menu.FIRST + 18: // Delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					Intent intent =
						new Intent("clar.amharicquran.luna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("clar.amharicquran.luna.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
					return true;
				}
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break: Download and play, Stream and Play.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished before the default back handling runs.
		this.finish();

		super.onBackPressed();
	}
}
