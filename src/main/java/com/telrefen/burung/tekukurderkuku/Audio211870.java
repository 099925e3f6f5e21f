/*
 * Shows a list of audio tracks with a player control panel and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio211870_PlaylistManager through started-service intents, with the outcome arriving as local
 * broadcasts that PlaylistManagerReceiver handles by adopting the new playlist and pushing it to
 * the service. onStart binds both services and registers three receivers, onStop undoes each of
 * these steps, and the playback connection callback reconciles the activity's playlist with the
 * one the service already owns. Per-track context menus open a track info dialog filled by
 * background loader tasks, set a track as ringtone, notification or alarm after a permission flow,
 * share a text, or queue cache operations. Shuffle and repeat modes persist in shared preferences
 * and are reapplied to every playlist the activity adopts.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener of the control buttons set up in onCreate, and it passes
 * itself as both item listeners when updatePlaylistView creates the PlaylistAdapter, so list taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio211870
extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ItemContextListener
{
	private static boolean enabledByDefault = true;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached for this activity.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Managed dialog ids for showDialog: onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it every time it is shown. The loader dialog (3) runs the fetch and
	 * then hands over to the info dialog (2) through showTrackInfo.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_LOADER_DIALOG_ID = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu adds each entry under one of these groups
	 * with the track's playlist index as the item id, and onContextItemSelected dispatches on the
	 * group and reads the index back from the id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_MORE_INFO = 6;

    /**
     * Further groups dispatched in onContextItemSelected for cache and playback actions; as with
     * the groups above, the menu item id carries the playlist index the action applies to.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_GO_TO = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Primary color from the toolbar swatch, used as the background of the music controls layout
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last given to the track title view. It survives recreation under the StatusText key,
     * and updateControls and the Stopped broadcast compare it with the no_track string to decide
     * whether to replace or blank the title.
     */
    private String statusText;
	/**
	 * Set from the binder in playbackConnection and cleared only in onDestroy, so it can still be
	 * set after onStop unbinds; most methods check it for null because the bind completes
	 * asynchronously.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * While null, cache requests from the context menu go out as started-service intents to
     * AudioCacheService instead of direct method calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog copies the
     * trackInfo fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, stored in onSaveInstanceState and reapplied in
	 * onPrepareDialog after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the sections of the info dialog, and a null or empty value hides that
	 * section. showTrackInfo writes them on the main thread and they survive recreation through
	 * the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so after recreation the
	 * loader dialog still has an item to fetch for.
	 */
	AudioItem pendingTrack;
	/**
	 * The running loader, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	LoaderTask infoTask;

	// The message of the last playlist load error kept by TrackLoadCallback
	String loadErrorMessage;

	/**
	 * Hands a loaded status page result on to showTrackInfo for the item.
	 */
	static void showLoadedTrackInfo(Audio211870 activity, AudioItem item, HtmlLoaderResult result)
	{
		// Only the info field of the result is used; showTrackInfo posts the dialog work to
		// mainHandler, so the caller need not be on the main thread.
		activity.showTrackInfo(item, result.info);
	}

	// Resets the info dialog's scroll position
	static void resetTrackInfoScroll(Audio211870 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	// Clears the pending lookup, as showTrackInfo does first
	static void clearTrackInfoRequest(Audio211870 activity)
	{
		// Clearing both fields means a later onSaveInstanceState stores no pending lookup and the
		// progress dialog's cancel has no task left to cancel.
		activity.infoTask = null;
		activity.pendingTrack = null;
	}

	/**
	 * Stands for the lastBadHtml check that showTrackInfo ends with. Its result is not used there,
	 * so it changes nothing, wherever it runs.
	 */
	static void checkTrackHtml(Audio211870 activity)
	{
	}

	// Must be volatile, as the URL-retrieval thread writes a value directly,
	// and the main thread can both read and write as needed
	volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * being built from resources in onCreate; onStop saves and onRestart reloads only when it is
     * set.
     */
    private boolean expandable;
	/**
	 * When set, track 0 starts once both the service and a playlist are ready; onCreate resets it
	 * to false, and the connection callback and updatePlaylistView clear it after use.
	 */
	private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configChanging;
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It stays null until onCreateOptionsMenu runs, and
     * progressPending defers the spinner until then.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for
     * expandable playlists and it survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When isSameAs reports it equal to the service's playlist, the
     * activity treats the service as playing it and follows the service's broadcasts.
     */
    private Playlist playlist;
 	private AudioCacheApi cacheHandle;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate and used
     * for the fallback share text; it stays -1 when the class is not listed.
     */
    int activityIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request
     * waiting on a permission; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestOption = -1;
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors for the control panel; applyToolbarColors replaces both from the toolbar theme
     * or the swatch accent.
     */
    private int normalColor = 0xdfffffff;   // Lightest gray
    private int activeColor = 0xdfffffff;   // Lightest gray, same as normal color by default
    /**
     * serviceBindPending is set as soon as bindService is called and serviceBound once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

	/**
	 * These flags gate the matching context menu entries and their handlers; shareMenuVisible
	 * keeps the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean statusVisible = false;
	/**
	 * Built with the looper of the thread that constructs the activity; loader callbacks post
	 * their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra of the launching intent; it is played once
	 * the service connects or the playlist view updates, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs on each successful bind: it stores the service, refreshes the controls, restarts the
	 * pause blink and reconciles the two playlists before any pending auto-play starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			// The controls can now query the service, so seek bar, times, title and buttons are
			// refreshed here.
			updateControls();

			// Start blinking the status once connected to service - if a track is paused
			if ( audioService != null && isPlayingPlaylist() &&
				 audioService.getPlayerState() == AudioService.PlayerState.Paused )
			{
				startStatusBlink();
			}

			// Send playlist to the service (if our playlist isn't null) to
			// ensure that service and activity are in sync
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An absent or empty service playlist takes the activity's playlist with auto-play
				// off, so connecting alone never starts playback.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if ( playlist.isSameAs(servicePlaylist) )
				{
					// The activity playlist is the same as the one owned by the service,
					// so use the service's version
					playlist = servicePlaylist;
					// The adapter is also switched to the service's object, so the list indicators
					// and the service read one shared Playlist instance.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If an item clicked on the list needs to start playing,
				// play it now that the service is ready
				if ( autoPlayTrack >= 0 )
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack(0);

					autoPlayPending = false;
				}
			}

			// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// before any playlist value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

    /**
     * On connect it makes audio_cache.dat the current cache file, merges this activity's own cache
     * file in if needed, and starts a CacheSyncTask to check the playlist's entries against
     * storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            // Notify the cache service to set current file, if not already set
            AudioCacheService cacheService = audioCacheService;
            // If a cache with a different name is current, it is registered and saved under that
            // name before the switch; an unnamed current cache is switched with true as the second
            // argument, and no cache at all with false.
            final String TEMP_CACHE = "audio_cache.dat";
            if ( TEMP_CACHE.length() > 0 )
            {
                if ( cacheService.currentCache != null )
                {
                    // Determine if current cache is the same as temp
                    if ( ! TEMP_CACHE.equals(cacheService.currentFileName) )
                    {
                        if ( cacheService.currentFileName != null && cacheService.currentFileName.length() > 0 )
                        {
                            // Save the current cache before switching to the temp cache
                            AudioCacheService.registerCache(cacheService.currentFileName, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFileName);

                            cacheService.setCurrentFile(TEMP_CACHE, false);
                        }
                        else
                        {
                            // No actual filename specified yet, so replace the current cache
                            cacheService.setCurrentFile(TEMP_CACHE, true);
                        }
                    }
                }
                else
                {
                    // No cache set, so just set current file
                    cacheService.setCurrentFile(TEMP_CACHE, false);
                }
            }

            // Load the activity's cache file and merge it in, unless it is
            // already present or already the current file
            cacheService = audioCacheService;
            // AudioCacheLoader is asked to merge this activity's cache file and delete it, only
            // when the cache service does not already know the file and it is not the current
            // file.
            final String CACHE_FILENAME = "Audio211870_cache.dat";
            if ( CACHE_FILENAME.length() > 0 &&
                 ! AudioCacheService.hasCacheFile(cacheService, CACHE_FILENAME) &&
                 ! CACHE_FILENAME.equals(cacheService.currentFileName) )
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FILENAME", CACHE_FILENAME);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Check the playlist's cache entries against the files on storage
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio211870.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

	/**
	 * Each run swaps the current-time view between visible and invisible; startStatusBlink and
	 * stopStatusBlink post and remove the task through the blinker's handler and keep its running
	 * flag.
	 */
	private PeriodicBlinker statusBlinker =
		new PeriodicBlinker(new Runnable()
		{
			@Override
			public void run()
			{
				// Blink the current time while paused
				if ( currentTimeView != null )
				{
					currentTimeView.setVisibility(statusVisible ?
						View.VISIBLE : View.INVISIBLE);
					statusVisible = ! statusVisible;
				}
			}
		});

	/**
	 * Polls the service once a second. Each run reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop, and updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null && seekBar != null )
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the bar still receives -1, which
				// the widget clamps to its minimum, and the time reads 0:00.
				if ( position != -1 )
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

    /**
     * Builds the share text for one track. The result always comes back through the listening_to
     * format string, even when the inner text is empty.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        // Returns a descriptive 'now playing' text based on the track
        // metadata (artist, album and year if present); without a title,
        // the item address is used instead
        String szResult = "";
        if ( item != null )
        {
            String szTitle = item.title;
            if ( szTitle != null && szTitle.length() > 0 )
            {
                String szArtist = item.artist;
                String szAlbum = item.album;
                String szYear = item.year;
                boolean needsArtist = szArtist != null && szArtist.length() > 0;
                boolean needsAlbum = szAlbum != null && szAlbum.length() > 0;
                boolean needsYear = szYear != null && szYear.length() > 0;
                // Present fields are joined in the order artist, album, year; for example title
                // Song, artist A, no album and year 1999 give Song (A, 1999), and year alone gives
                // Song (1999).
                if ( needsArtist || needsAlbum || needsYear )
                {
                    szResult = szTitle + " (";
                    if ( needsArtist )
                    {
                        szResult += szArtist;
                        if ( needsAlbum )
                        {
                            szResult += ", " + szAlbum;
                        }
                        if ( needsYear )
                        {
                            szResult += ", " + szYear;
                        }
                    }
                    else if ( needsAlbum )
                    {
                        szResult += szAlbum;
                        if ( needsYear )
                        {
                            szResult += ", " + szYear;
                        }
                    }
                    else if ( needsYear )
                    {
                        szResult += szYear;
                    }
                    szResult += ")";
                }
                else
                {
                    szResult = szTitle;
                }

                // An item that shows its address gets it appended after a space, for example Song
                // (A, 1999) followed by the address.
                if ( item.showsUrl() )
                {
                    // Append the address to any results, if present
                    if ( szResult.length() > 0 )
                    {
                        szResult += " ";
                    }
                    szResult += item.url;
                }
            }
            else
            {
                // Without a title only the address is used, and an item with neither leaves the
                // inner text empty.
                String szLocator = item.url;
                if ( szLocator != null && szLocator.length() > 0 )
                {
                    szResult = item.url;
                }
            }
        }

        // Return the text as a localized 'now listening to' string
        return getString(R.string.listening_to, szResult);
    }

    /**
     * Records the request in the pending fields first, because the rationale dialog and
     * onRequestPermissionsResult read them later. With the storage permission already granted,
     * codes 1, 2 and 3 start the ringtone, notification or alarm service for the stored index and
     * the pending fields are cleared.
     */
    private void requestSoundPermission(int requestCode, int option)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = option;
        int permissionCheck =
            ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            // When the system asks for a rationale, the explanation dialog is shown first and only
            // its OK button makes the real request with the stored code; cancelling it drops the
            // pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Permission result will be sent to
                                    // onRequestPermissionsResult()
                                    ActivityCompat.requestPermissions(
                                        Audio211870.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User elected not to grant permission
                                    pendingRequestCode = -1;
                                    pendingRequestOption = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User elected not to grant permission
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                        }
                    });
            }
            else
            {
                // Permission result will be sent to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted, so proceed
            switch ( requestCode )
            {
                case 1:
                    startSetRingtoneService(option, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(option, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    /**
     * timestampAge is the maximum age in milliseconds of a saved playlist that the manager may
     * use; callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long timestampAge)
    {
        // Loads the playlist as needed based on age
        Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.action.LOAD", null,
            this, Audio211870_PlaylistManager.class);
        // The same JSON file name is used by savePlaylist and expandPlaylist, so loading, saving
        // and expanding all work on one stored copy.
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME",
            "Audio211870_playlist.json");
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.MAX_AGE_MILLISECS",
            timestampAge);
        // The request is asynchronous: PlaylistManagerReceiver gets PLAYLIST_LOADED and adopts the
        // playlist, or PLAYLIST_NOT_LOADED and starts an expansion instead.
        startService(intent);
    }

    /**
     * Loader callbacks call this from other threads as well as from the main thread, so the two
     * fields are cleared at once and all dialog work is posted to mainHandler.
     */
    private void showTrackInfo( final AudioItem item,
                                final TrackInfo info )
    {
        // Clear the dialog data
        this.infoTask = null;
        this.pendingTrack = null;

        if ( mainHandler != null )
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the loading dialog so it isn't redisplayed
                    // after restoring from the saved instance state
                    removeDialog(TRACK_INFO_LOADER_DIALOG_ID);
                    // TrackInfo.empty() is compared by reference and means no stream status. Only
                    // a live stream's real info fills the stream status lines; the description from
                    // the info goes below the title, separated by one blank line.
                    if ( info != null && info != TrackInfo.empty() && item.source.isLive() )
                    {
                        String szLineSeparator = System.getProperty("line.separator");
                        if ( info.getDescription().length() > 0 )
                        {
                            trackInfoTitle = item.title + szLineSeparator +
                                szLineSeparator + info.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream status block is five lines joined by the line separator:
                        // online or offline (online nonzero means online), current and total
                        // listeners, peak, maximum and bitrate.
                        String szExtraInfo = getString(
                            info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        szExtraInfo += szLineSeparator;
                        szExtraInfo += getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.totalListeners);
                        szExtraInfo += szLineSeparator;
                        szExtraInfo += getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);
                        szExtraInfo += szLineSeparator;
                        szExtraInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        szExtraInfo += szLineSeparator;
                        szExtraInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = szExtraInfo;
                    }
                    else
                    {
                        // No track info, so use the title only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description section uses the item's own description, separate from the
                    // status page description merged into the title above.
                    trackInfoDescription = item.description;

                    // Reset scroll position
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog and calls
                    // onPrepareDialog every time, which copies these fields into the view.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with activeColor, SHUFFLE keeps the current icon
     * and tints it with normalColor; any other value resets the icon and tints it with
     * activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( indicator != null )
        {
            int color = this.activeColor;
            switch ( mode )
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist and the service's playlist can be separate objects, so the mode is
     * applied to each; the mode name is then stored under PLAYLIST_MODE and the message, if any,
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = null;
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The activity's shuffle order is copied only when its size matches the service
                // playlist's item count, or that list is empty, so both play the same order; for
                // example 10 items and a 10-entry order are copied, while a 9-entry order makes
                // the service shuffle on its own.
                boolean useShuffleOrder = false;
                if (playlist != null &&
                    playlist.shuffleOrder != null &&
                    (
                        servicePlaylist.items == null ||
                        servicePlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == servicePlaylist.items.size()
                    )
                    ) {
                    // An existing shuffle order from the UI playlist can be used, so clone it
                    // into the running playlist
                    servicePlaylist.shuffleOrder =
                        new ArrayList<Integer>(playlist.shuffleOrder);
                    useShuffleOrder = true;
                }
                if ( ! useShuffleOrder )
                {
                    // No shuffle order, or invalid shuffle order, so generate a new one
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so getShuffleMode, which reads
                // this key first, returns the new mode from here on.
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor
     * and ALL_TRACKS the plain icon in normalColor; any other value resets to the plain icon in
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( indicator != null )
        {
            int color = this.activeColor;
            switch ( mode )
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its own setRepeatMode rather than by editing its playlist
     * object, and the mode name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, and callers tell them apart by the which
     * argument; the cancel listener covers the back key and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service holds this activity's playlist; otherwise
     * play is shown, so a service busy with another list leaves this screen looking idle. Both
     * buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        // Update play and pause buttons to reflect current playing status
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( isPlayingPlaylist )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( isPlayingPlaylist )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address other than the last one whose status page failed; a null address
     * gives false.
     */
    private boolean isNewTrackHtml(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. The settings screen returns to onActivityResult
     * with request code 50, which continues with requestSoundPermission using the stored code and
     * index.
     */
    private void requestWriteSettingsPermission(int requestCode, int option)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = option;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system settings so the user can grant
                            // the write settings permission; the result arrives in
                            // onActivityResult()
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.telrefen.burung.tekukurderkuku"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User elected not to grant permission
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // User elected not to grant permission
                    pendingRequestCode = -1;
                    pendingRequestOption = -1;
                }
            });
    }

    /**
     * Hands updatedPlaylist to the service. When the service's playlist differs from the
     * activity's in any compared field, the update goes ahead only if the service's list isSameAs
     * the new one, and the new list's current index is moved to the track the service is playing.
     */
    private void syncPlaylist(Playlist updatedPlaylist)
    {
        // Sync the up-to-date playlist with the service
        if ( this.audioService != null &&
             updatedPlaylist != null )
        {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if ( currentPlaylist != null )
            {
                Playlist.beginComparison();

                // Only consider the playlists the same if all of the fields match
                Playlist activityPlaylist = this.playlist;
                boolean same = true;
                // Identical objects skip the field checks. Both PlaylistManagerReceiver callers
                // assign the new list to this.playlist before calling, so the comparison is
                // between the service's list and the incoming one.
                if ( activityPlaylist != currentPlaylist )
                {
                    if ( activityPlaylist != null )
                    {
                        if ( ! ObjectsCompat.equals(currentPlaylist.expansionMode, activityPlaylist.expansionMode) ||
                             ! ObjectsCompat.equals(currentPlaylist.id, activityPlaylist.id) ||
                             ! ObjectsCompat.equals(currentPlaylist.ownerName, activityPlaylist.ownerName) ||
                             ! ObjectsCompat.equals(currentPlaylist.folder, activityPlaylist.folder) ||
                             ! ObjectsCompat.equals(currentPlaylist.shuffleMode, activityPlaylist.shuffleMode) ||
                             ! ObjectsCompat.equals(currentPlaylist.sourceKind, activityPlaylist.sourceKind) ||
                             ! ObjectsCompat.equals(currentPlaylist.repeatMode, activityPlaylist.repeatMode) ||
                             ! ObjectsCompat.equals(currentPlaylist.currentIndex, activityPlaylist.currentIndex) ||
                             ! ObjectsCompat.equals(currentPlaylist.items, activityPlaylist.items) ||
                             ! ObjectsCompat.equals(currentPlaylist.shuffleOrder, activityPlaylist.shuffleOrder) )
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if ( ! same )
                {
                    // A service playlist that is not the same list as the update is left in place,
                    // and the method returns without calling setPlaylist.
                    if ( ! currentPlaylist.isSameAs(updatedPlaylist) )
                    {
                        return;
                    }

                    // Keep the track the service is playing as the current track
                    int position = currentPlaylist.getCurrentIndex();
                    if ( position == -1 ||
                         ! AudioItem.isSameTrack(
                            currentPlaylist.getItem(position),
                            audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        position = -1;
                        if ( currentItem != null )
                        {
                            // First look for an equal item in the new playlist
                            if ( updatedPlaylist.items != null )
                            {
                                int count = updatedPlaylist.items.size();
                                for ( int i=0;i < count;i++ )
                                {
                                    if ( currentItem.equals(updatedPlaylist.items.get(i)) )
                                    {
                                        position = i;
                                        break;
                                    }
                                }
                            }

                            // Otherwise look for a match on the address only
                            if ( position == -1 )
                            {
                                String szLocator = currentItem.url;
                                if ( updatedPlaylist.items != null && szLocator != null )
                                {
                                    int count = updatedPlaylist.items.size();
                                    for ( int i=0;i < count;i++ )
                                    {
                                        if ( szLocator.equalsIgnoreCase(updatedPlaylist.items.get(i).url) )
                                        {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A position of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if ( updatedPlaylist.isValidIndex(position) )
                    {
                        updatedPlaylist.setCurrentIndex(position);
                    }
                }

                // The new playlist always takes on the service's player state
                updatedPlaylist.playerState = audioService.getPlayerState();
            }

            // Send the up-to-date playlist to the service
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * the previous toast.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * normalColor becomes the given accent or, for -1, the foreground color of the toolbar theme;
     * activeColor is ThemeUtils' blend of that theme with normalColor, or normalColor itself when
     * no toolbar theme is set. Buttons, title and times take normalColor, the shuffle and repeat
     * indicators activeColor.
     */
    private void applyToolbarColors(int accentColor)
    {
        // Use the provided accent color, unless it is -1, in which case
        // use the foreground color of the toolbar theme
        if ( accentColor == -1 )
        {
            // A themeId of 0 means the toolbar theme attribute is not set, and normalColor keeps
            // its previous value.
            int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if ( themeId != 0 )
            {
                this.normalColor = ThemeUtils.getFgColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
        {
            this.normalColor = accentColor;
        }

        this.activeColor = this.normalColor;
        int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if ( themeId != 0 )
        {
            this.activeColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeId), this.normalColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if ( playButton != null )
        {
            playButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if ( trackTitle != null )
        {
            trackTitle.setTextColor(this.normalColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if ( currentTime != null )
        {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if ( totalTime != null )
        {
            totalTime.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type; each failure shows a long toast and stops. The service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int option, int ringtoneType)
    {
        // External storage is required
        if ( ! Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) )
        {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null )
        {
            AudioItem item = null;
            if ( playlist.isValidIndex(option) )
            {
                item = playlist.getItem(option);
            }
            if ( item != null )
            {
                // Don't set ringtone on a live stream
                if ( item.source.isLive() )
                {
                    Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if ( ! hasTelephony() &&
                          ringtoneType == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.telrefen.burung.tekukurderkuku.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                // No audio item for the selected index?
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No playlist?
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    protected void setTotalTimeText( String szTime )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(szTime);
        }
    }

	/**
	 * Moves the activity playlist's current index, then gives the playlist to the service and
	 * sends its play action with the index. Nothing is sent when the adapter has no item at that
	 * index or audioService is null.
	 */
	private void playTrack(int index)
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex(index);
		}
		// playlistView is assigned in onCreate, so this must not run before onCreate has set it.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem dataItem = adapter != null ?
			(adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if ( dataItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start the play action via the service
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null,
				this, audioService.getClass());
			serviceIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// The track title is unknown until the service reports it
			trackTitleView = null;

			// serviceBound can be false while audioService is still set, after a disconnect or
			// onStop, since audioService is cleared only in onDestroy; then the same intent
			// rebinds and playbackConnection refreshes the controls on connect.
			if ( ! serviceBound )
			{
				serviceBindPending = true;
				bindService(serviceIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

    protected void setCurrentTimeText( String szTime )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(szTime);
        }
    }

	private static String getEventName()
	{
        return "audio_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
	    int id = 0;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_ALARM:
	            id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
	            id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
	            id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	protected void setTrackTitle(String newStatus)
	{
		// The text is recorded even when the view is not found, so onSaveInstanceState still saves
		// it.
		statusText = newStatus;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText(statusText);
		}
	}

    /**
     * Gives the manager, through its static setCurrentPlaylist, a playlist with the same key,
     * modes and owner as onCreate but no track arrays; the intent carries the four resource array
     * ids, and the manager saves the expanded list to the JSON file and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Start the playlist manager service and request expanding
        Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio211870_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio211870/playlist_688945_667721_211870";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio211870_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio211870_track_files);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio211870_track_titles);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio211870_track_descriptions);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio211870_track_types);
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME",
                        "Audio211870_playlist.json");
        intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays on the refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast hides it.
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, scrolls to the saved listIndex and then starts any
     * pending play. That play goes ahead only when the service is stopped or paused on a different
     * list, so a track already playing or paused in this list is not restarted.
     */
    private void updatePlaylistView()
    {
        // Set the view to match the current track listing
        if ( playlistView == null )
        {
            return;
        }
        if ( playlistView.getAdapter() == null )
        {
            // No existing adapter, so create a new one
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if ( adapter != null )
            {
                // Use existing adapter and just update its playlist
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last-viewed list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            int position = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start playing the pending item, if any
        if ( this.playlist != null && audioService != null )
        {
            if ( this.autoPlayTrack >= 0 )
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                    ( audioService.isPaused() && ! isSame ) )
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so it is
                // tried once only.
                this.autoPlayTrack = -1;
            }
            else if ( this.autoPlayPending )
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                    ( audioService.isPaused() && ! isSame ) )
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }

            this.autoPlayPending = false;
        }
    }

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity file that keeps the list
	 * position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.telrefen.burung.tekukurderkuku.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, and the default OFF name makes valueOf return OFF when nothing is
	 * stored. valueOf throws IllegalArgumentException on an unknown name rather than returning
	 * null, so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if ( mode == null )
		{
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the playlist or
	 * service values only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if ( mode == null )
		{
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}

		return mode;
	}

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index; nothing at all is written while the layout
     * manager is null.
     */
    private void savePlaybackState()
    {
        // Save the list position and playlist state
        if ( this.layoutManager != null )
        {
            int position = this.layoutManager.
                findFirstCompletelyVisibleItemPosition();
            if ( position == -1 )
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", position);

                    // Save the playlist state
                    if ( this.playlist != null )
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether playing, paused or stopped;
     * button states, seeking and service broadcasts are all filtered through it.
     */
    private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Before API 23 writing system settings needs no separate grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; a missing TelephonyManager is counted
     * as telephony being available.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager != null )
        {
            if ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
            {
                result = true;
            }
        }
        else
        {
            // No telephony manager, so assume telephony is available
            result = true;
        }
        return result;
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar.
     */
    private void showRefreshProgress()
    {
        // If the menu item hasn't been created yet, start the progress
        // once the options menu is created
        if ( this.refreshMenuItem != null )
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    /**
     * The pending flag is cleared too, so an options menu created later does not start the
     * spinner.
     */
    private void hideRefreshProgress()
    {
        if ( this.refreshMenuItem != null )
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

	/**
	 * Looks the seek bar up again on each call. When the service holds this playlist, the bar gets
	 * the duration as maximum, the current position and both times, the title is taken from the
	 * service if unset, and a listener seeks on drags; otherwise bar, times and title return to
	 * idle, the blink stops and the list is redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null )
		{
			if ( audioService != null &&
				 isPlayingPlaylist() )
			{
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() )
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the text only when the title view has not been
					// looked up, no text is set, or the text is no_track, so a message set earlier
					// stays.
					if ( trackTitleView == null ||
						 statusText == null ||
						 statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					String time;
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Start updating progress if playing
					if ( audioService.isPlaying() )
					{
						// Starts the progressUpdater loop, which continues while the service
						// plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar,
												   int progress,
												   boolean fromUser )
					{
						// Only user drags seek; progress set from code also calls this method,
						// with fromUser false.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingPlaylist() )
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				});

				// Set play/pause status
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopStatusBlink();

			// Redrawing the list clears the row indicators once the service no longer holds this
			// playlist.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if ( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than the
     * intent; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist()
	{
	    // Save the playlist via the playlist manager service
		Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.action.SAVE", null,
			this, Audio211870_PlaylistManager.class);
		intent.putExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.FILENAME",
			"Audio211870_playlist.json");
        Audio211870_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startStatusBlink()
	{
		// The running flag keeps the task from being posted twice while a tick is scheduled; the
		// first tick comes after intervalMillis.
		if ( statusBlinker != null && ! statusBlinker.running )
		{
			statusBlinker.handler.postDelayed(statusBlinker.task, statusBlinker.intervalMillis);
			statusBlinker.running = true;
		}
	}

	protected void stopStatusBlink()
	{
        // Does nothing until currentTimeView has been looked up; otherwise it leaves the time
        // visible whichever blink phase was showing.
        if ( statusBlinker != null && currentTimeView != null )
        {
            statusBlinker.handler.removeCallbacks(statusBlinker.task);
            statusBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	// PlaylistAdapter.ItemClickListener implementation

	@Override
	public final void onItemClick( int index )
	{
		// Footer rows report a negative index.
		if ( index < 0 )
		{
			// Clicked on a footer, skip it
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ItemContextListener implementation

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		// Every entry takes the track index as its item id so onContextItemSelected knows the row.
		// The info entry needs a non-null item, and the ringtone entry also needs telephony.
		if ( playlist != null &&
			 playlist.isValidIndex(index) )
		{
			AudioItem item = playlist.getItem(index);
            if ( item != null )
            {
				menu.setHeaderTitle(item.title);

				// Show option to display track info
				menu.add(MENU_GROUP_MORE_INFO, index, 0,
					R.string.audio_context_menu_track_info);
            }
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( this.ringtoneEnabled && hasTelephony() )
			{
				menu.add(MENU_GROUP_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
			}
			if ( this.notificationEnabled )
			{
				menu.add(MENU_GROUP_NOTIFICATION, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if ( this.alarmEnabled )
			{
				menu.add(MENU_GROUP_ALARM, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if ( this.shareEnabled )
			{
				menu.add(MENU_GROUP_SHARE, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio211870_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared helper decides reachability for this activity with the style string material.
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 comes from the write-settings screen opened in requestWriteSettingsPermission;
        // with the grant in place, the stored request goes on to the storage permission step. The
        // base class still receives every result.
        if ( requestCode == 50 )
        {
            // The only way to confirm permission is to query the status
            if ( canWriteSettings() )
            {
                if ( this.pendingRequestCode != -1 && this.pendingRequestOption != -1 )
                {
                    requestSoundPermission(pendingRequestCode, pendingRequestOption);
                }
            }
            else
            {
                // Permission rejected, so clear pending permission request
                this.pendingRequestCode = -1;
                this.pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int id = view.getId();
			if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service and starts at its current
                // index, so pressing play also switches the service to this list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
			else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
			else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
			else if (id == R.id.prev)
            {
                // Prev and next go to the service only when it holds this list; otherwise they
                // just move the list's current index and redraw the rows.
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
				else
				{
					// Not playing this playlist, so move to the previous track
					// in the list, if the playlist is set
					if ( playlist != null )
					{
						playlist.previous();

						// Update the indicator to show the new track
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            }
			else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
				else
				{
					// Not playing this playlist, so move to the next track
					// in the list, if the playlist is set
					if ( playlist != null )
					{
						playlist.advance(Playlist.AdvanceCause.MANUAL);

						// Update the indicator to show the new track
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            }
			else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
			else if (id == R.id.indicator_repeat)
            {
                // Cycle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.RepeatMode newMode;
                String szMessage;
                switch ( mode )
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        szMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        szMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        szMessage = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }
                setRepeatMode(newMode, szMessage);
            }
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// An item id of -1 is not one of the track entries and goes to the base class. Most
		// branches return true themselves; only GO_TO, PLAY and a DOWNLOAD_AND_PLAY that queued
		// its download break out to the calls at the end.
		int index = item.getItemId();
		if ( index == -1 )
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch ( group )
		{
			case MENU_GROUP_MORE_INFO:
				// This branch only records the item and opens the progress dialog; the fetch
				// itself starts in onPrepareDialog.
				if ( this.playlist != null )
				{
					AudioItem dataItem = playlist.getItem(index);
					if ( dataItem != null )
					{
						pendingTrack = dataItem;
						showDialog(TRACK_INFO_LOADER_DIALOG_ID);
					}
				}
				return true;

			case MENU_GROUP_RINGTONE:
				if ( this.ringtoneEnabled )
                {
                    // Two grants are collected in turn: write-settings first if missing, then
                    // storage, with the code and index carried through the pending fields.
                    if ( canWriteSettings() )
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
				return true;

			case MENU_GROUP_NOTIFICATION:
				if ( this.notificationEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
				return true;

			case MENU_GROUP_ALARM:
				if ( this.alarmEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
				return true;

			case MENU_GROUP_SHARE:
				if ( this.shareEnabled )
				{
					if ( playlist != null )
					{
						AudioItem dataItem = playlist.getItem(index);
						if ( dataItem != null )
						{
							String szMessage = buildNowPlayingText(dataItem);
							if ( szMessage.length() == 0 )
							{
								// Track has no data - just use 'listening to' and the activity title
								szMessage = getString(R.string.listening_to,
									ActivityTitles.getTitle(this, activityIndex));
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, szMessage);
							startActivity(intent);
						}
						else
						{
							// No audio item for the selected index?
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// No play list?
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if ( playlist != null )
                {
                    AudioItem dataItem = playlist.getItem(index);
                    if ( dataItem != null && dataItem.isCacheable() &&
                         ! dataItem.source.isLive() )
                    {
                        // Create intent to be used for auto-play once the download completes
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String szTitle = dataItem.title;
                        // The play intent is fired once the download completes; it carries the
                        // track index, playlist id, the manager's action prefix, the title if any,
                        // and a nested PendingIntent that reloads the playlist file.
                        Intent playIntent = new Intent("com.telrefen.burung.tekukurderkuku.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio211870_PlaylistManager.getActionPrefix());
                        if (szTitle != null && ! szTitle.isEmpty())
                        {
                            playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TITLE", szTitle);
                        }
                        Intent loadIntent = Audio211870_PlaylistManager.createLoadIntent(
                            this, "Audio211870_playlist.json");
                        playIntent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                // Bound to cache service
                                audioCacheService.enqueueDownload(dataItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                // Not bound to cache service, so use async service invocation
                                Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", dataItem.url);
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", true);
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        // Reached when no PendingIntent was obtained for the play intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD:
                if ( playlist != null )
                {
                    AudioItem dataItem = playlist.getItem(index);
                    if ( dataItem != null && dataItem.isCacheable() &&
                         ! dataItem.source.isLive() )
                    {
                        // Bound: the cache service downloads directly; unbound: a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            // Bound to cache service
                            audioCacheService.downloadFile(dataItem.url);
                            return true;
                        }
                        // Not bound to cache service, so use async service invocation
                        Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", dataItem.url);
                        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service, and only items whose cache state is
                // QUEUED or DOWNLOADING get a cancel intent for FileDownloader, stamped with the
                // current time and the current cache file name.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem dataItem = playlist.getItem(index);
                    if ( dataItem != null )
                    {
                        // Ask the file downloader to cancel a queued or running download
                        AudioCacheService cacheService = audioCacheService;
                        String szUri = dataItem.url;
                        if ( cacheService.currentCache != null && szUri != null && szUri.length() > 0 )
                        {
                            CacheItem.CacheState state = cacheService.currentCache.getItemState(szUri);
                            if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
                            {
                                Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", szUri);
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;

            case MENU_GROUP_GO_TO:
			case MENU_GROUP_PLAY:
                playTrack(index);
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the row that is the current track of the service's
				// copy of this playlist; any other row consumes the selection silently.
				if ( audioService != null && playlist != null &&
					 playlist.isSameAs(audioService.getPlaylist()) &&
					 playlist.isCurrentAt(index) )
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				return true;

			case MENU_GROUP_STOP:
				if ( audioService != null && playlist != null &&
					 playlist.isSameAs(audioService.getPlaylist()) &&
					 playlist.isCurrentAt(index) )
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				return true;

			case MENU_GROUP_RESET:
				// Reset rewinds the playing row to position 0 and zeroes its stored progress in
				// the cache; for any other row only the cache progress is zeroed, which needs the
				// bound cache service.
				if ( audioService != null && playlist != null )
				{
					boolean updated = false;
					if ( playlist.isSameAs(audioService.getPlaylist()) &&
						 playlist.isCurrentAt(index) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if ( updated )
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

            case MENU_GROUP_DELETE_FROM_CACHE:
                if ( playlist != null )
                {
                    AudioItem dataItem = playlist.getItem(index);
                    if ( dataItem != null )
                    {
                        // Bound: the file is deleted directly; unbound: a DELETE intent carries
                        // the address.
                        if (audioCacheService != null)
                        {
                            // Bound to cache service
                            audioCacheService.deleteCachedFile(dataItem.url);
                            return true;
                        }
                        // Not bound to cache service, so use async service invocation
                        Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.FROM_URI", dataItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the control stub is inflated before the buttons are looked up,
        // playlistView is set before any playlist update, and saved state is read before deciding
        // how to load the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		super.setToolbarTitle(R.string.Audio211870_activity_title);

        // Load the include control within the layout; if not present,
        // hide it
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the inflated root declares in its own layout instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                // Panel not found, so hide it
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(this.layoutManager);

        // Find this activity's position in the activity class list
        if ( activityIndex == -1 )
        {
            // Each entry is compared as package name plus a dot plus the entry, so entries are
            // names relative to the package; a match at position 4 gives activityIndex 4.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for ( int i = 0; i < classNames.length; i++ )
            {
                if ( name.equals(prefix + classNames[i]) )
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // This local starts false and also becomes true when a lookup was pending, while the field
        // takes only the saved flag; both feed the age decision below.
        boolean showingTrackInfo = false;

        // Restore the track info dialog state and playlist state
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.
                getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
			// Restoring lastBadHtml keeps a failed status page from being requested again after
			// recreation.
			this.lastBadHtml = savedInstanceState.
				getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A restored pendingTrack means the loader dialog was open, and onPrepareDialog uses
            // it to fetch again.
            if ( this.pendingTrack != null )
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if ( this.statusText != null )
			{
				setTrackTitle(this.statusText);
			}

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // A launching intent can name a track to start; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // A load already in progress will deliver its playlist by broadcast, so no new request is
        // made.
        if ( ! Audio211870_PlaylistManager.isLoading(this) )
        {
            // Load the playlist via a playlist manager service request
            this.expandable = Playlist.isExpandable(this);
            if ( this.expandable )
            {
                // Expandable playlists get the refresh action in the options menu.
                this.refreshNeeded = true;

                // Accept a cached playlist up to one day old unless track info is shown
                boolean forceLoad = ! this.showingTrackInfo && ! showingTrackInfo;
                loadPlaylist(forceLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio211870/playlist_688945_667721_211870";
                builder.sourceKind = Playlist.PlaylistBuilder.SourceKind.RESOURCES;
                Resources resources = getResources();
                builder.setTrackArrays(
                    resources.
                        getStringArray(R.array.
                                       Audio211870_track_files),
                    resources.
                        getStringArray(R.array.
                                       Audio211870_track_titles),
                    resources.
                        getStringArray(R.array.
                                       Audio211870_track_descriptions),
                    resources.
                        getStringArray(R.array.
                                       Audio211870_track_types));
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // Initialize repeat and shuffle modes
                builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

                // Obtain the playlist owner name
                builder.ownerName = getClass().getName();

                // Build the playlist
                this.playlist = builder.build();

                updatePlaylistView();
            }
        }
        else
        {
            // When a load is already running after recreation, expandable and refreshNeeded keep
            // their saved values.
            if ( savedInstanceState == null )
            {
                // On initial creation, determine if the playlist
                // is expandable
                this.refreshNeeded = this.expandable = Playlist.isExpandable(this);
            }

            // If already expanding, show progress
            if ( Audio211870_PlaylistManager.isExpanding(this) )
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in displayRotation.
        Display d = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( d != null )
        {
            this.displayRotation = d.getRotation();
        }

        // -1 selects the toolbar theme's foreground color until onToolbarSwatchReady supplies an
        // accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch ( id )
        {
            case TRACK_INFO_DIALOG_ID:
                {
                    // The view is kept in trackInfoView for onPrepareDialog and
                    // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
                    trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                }

            case TRACK_INFO_LOADER_DIALOG_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the running loader and removeDialog discards the dialog, so
                    // the next showDialog builds it again and onPrepareDialog starts a new fetch;
                    // with no running task nothing more happens.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel the info task
                            if ( infoTask != null )
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrack = null;

                                removeDialog(TRACK_INFO_LOADER_DIALOG_ID);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up share option as action icon if enabled
		if ( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Do not display option
			menu.removeItem(R.id.share);
		}

        if ( this.refreshNeeded )
        {
            // The refresh item is captured here, which is why showRefreshProgress may have to wait
            // on progressPending.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start playlist progress display if it was requested earlier
            if ( this.progressPending )
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Do not display option
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;

        audioService = null;

		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A false result passes the item to the base class; the shuffle items set their mode and
        // still return false, so the base class also sees them.
        boolean result;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Refresh the list
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they go to the base class.
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.share:
                {
                    // Share the currently playing item
                    String szMessage = "";
                    // The service's current title and address are used first; without a track in
                    // the service the activity's current item is described, and an empty text
                    // falls back to the activity title.
                    if ( audioService != null &&
                         audioService.hasTrack() )
                    {
                        String szTitle = audioService.getTrackTitle();
                        if ( szTitle != null && szTitle.length() > 0 &&
                             ! szTitle.equals(getString(R.string.no_track)) )
                        {
                            szMessage = getString(R.string.listening_to, szTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null && currentItem.showsUrl() )
                        {
                            // Append the address to any results, if present
                            if ( szMessage.length() > 0 )
                            {
                                szMessage += " ";
                            }
                            szMessage += currentItem.url;
                        }
                    }
                    else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        szMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if ( szMessage.length() == 0 )
                    {
                        // Fall back to a generic description based on the activity title
                        szMessage = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, szMessage);
                    startActivity(intent);
                    result = true;
                    break;
                }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
						null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if ( ! result )
        {
            // The item was not processed, so let the base class process it
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so it is kept for both recreation and a later
        // visit.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Each section of the info dialog (artist, album, year, stream status, description) shows
        // its heading, divider and text only when its field is non-empty. For the loader dialog it
        // starts the fetch suited to the item: live streams query the status page once per
        // address, assets open a file descriptor, other items read from their address.
        super.onPrepareDialog(id, dialog);

        if ( id == TRACK_INFO_DIALOG_ID )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
				TextView titleView = (TextView)trackInfoView.findViewById(
					R.id.title_text);
				if ( titleView != null )
				{
					// An empty or null title shows the track_has_no_title string.
					String szTitle =
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(szTitle);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( dataView != null )
					{
						dataView.setText(trackInfoArtist);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( dataView != null )
					{
						dataView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( dataView != null )
					{
						dataView.setText(trackInfoAlbum);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( dataView != null )
					{
						dataView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( dataView != null )
					{
						dataView.setText(trackInfoYear);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( dataView != null )
					{
						dataView.setVisibility(View.GONE);
					}
				}

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( headingView != null )
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( dataView != null )
                    {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( headingView != null )
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( dataView != null )
                    {
                        dataView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( dataView != null )
					{
						dataView.setText(trackInfoDescription);
						dataView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// The scroll is posted so it runs after the ScrollView has laid out
							// the new text; scrolling earlier could be clamped to the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
                    if ( headingView != null )
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null )
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( dataView != null )
                    {
						dataView.setVisibility(View.GONE);
					}
				}
            }
        }
		else if ( id == TRACK_INFO_LOADER_DIALOG_ID )
		{
			// pendingTrack was set by the context menu or restored from saved state; null means
			// nothing to fetch and the dialog is removed below.
			final AudioItem item = pendingTrack;
			if ( item != null )
			{
				if ( item.source.isLive() )
				{
					// An address whose status page failed before skips the fetch and shows empty
					// info.
					if ( isNewTrackHtml(item.url) )
					{
						// Retrieve the stream info via a loader task
						pendingTrack = item;
						// showTrackInfo posts its work to mainHandler, so these callbacks need not
						// run on the main thread.
						HtmlLoaderTask task = new HtmlLoaderTask(
							new HtmlLoaderTask.LoadTarget()
							{
								@Override
								public boolean loadData( String szUrl,
														 Object tag )
								{
									// Only a TrackInfo tag is shown; any other tag returns false.
									if ( tag instanceof TrackInfo )
									{
										showTrackInfo(item, (TrackInfo)tag);
										return true;
									}
									return false;
								}
								@Override
								public void onTaskCancelled()
								{
									if ( mainHandler != null )
									{
										mainHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												pendingTrack = null;

												removeDialog(TRACK_INFO_LOADER_DIALOG_ID);
											}
										});
									}
								}
								@Override
								public void onTaskError()
								{
									// The status page failed: it is not asked again, and the
									// stream gets empty info
									lastBadHtml = item.url;
									showTrackInfo(item, TrackInfo.empty());
								}
							});
						// Kept in infoTask so the progress dialog's cancel handler and onDestroy
						// can cancel it.
						infoTask = task;
						task.execute(item.url);
						return;
					}

					// Show empty track info for the live stream
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				// Retrieve from asset or address
				pendingTrack = item;
				LoaderTask.LoadTarget target = new LoaderTask.LoadTarget()
				{
					@Override
					public boolean loadData( String szUrl,
											 Object tag )
					{
						if ( tag instanceof TrackInfo )
						{
							showTrackInfo(item, (TrackInfo)tag);
							return true;
						}
						return false;
					}
					@Override
					public void onTaskCancelled()
					{
						if ( mainHandler != null )
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									pendingTrack = null;

									removeDialog(TRACK_INFO_LOADER_DIALOG_ID);
								}
							});
						}
					}
					@Override
					public void onTaskError()
					{
						// The tags could not be read: the dialog still appears, with empty info
						showTrackInfo(item, TrackInfo.empty());
					}
				};
				// Assets are opened under the playlist folder: folder audio and address a.mp3 give
				// audio/a.mp3, while a null or empty folder uses the address alone.
				if ( item.isAsset() )
				{
					AssetLoaderTask assetTask = new AssetLoaderTask(target);
					infoTask = assetTask;
					try
					{
						String szPath = item.url;
						String szFolder = playlist.folder;
						String szAssetPath = szFolder != null && ! "".equals(szFolder) ?
							szFolder + "/" + szPath : szPath;
						// openFd throws IOException for a missing asset or one stored compressed
						// in the package, which the catch below turns into empty info.
						assetTask.execute(getAssets().openFd(szAssetPath));
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();

						// Error in launching the info task -
						// return empty track info
						infoTask = null;
						pendingTrack = null;

						if ( mainHandler != null )
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, TrackInfo.empty());
								}
							});
						}
						return;
					}
				}

				// Else a URL, so download the data asynchronously
				UrlLoaderTask urlTask = new UrlLoaderTask(target);
				infoTask = urlTask;
				urlTask.execute(item.url);
				return;
			}

			// With no pending item the dialog is removed in a posted runnable, after the current
			// showDialog call has finished.
			if ( mainHandler != null )
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_LOADER_DIALOG_ID);
					}
				});
			}
		}
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
     * about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        // Set the state of shuffle mode indicator
        menuItem = menu.findItem(R.id.shuffle_mode);
        if ( menuItem != null )
        {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                int resId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    resId = R.id.shuffle_mode_off;
                }
                else
                {
                    resId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(resId);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the state of repeat mode indicator
        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null )
        {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode )
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the ones passed to requestPermissions; on a grant the stored index is
        // used. The pending fields are cleared afterwards whatever the result.
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(this.pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(this.pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(this.pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestOption = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists act here: an EXPANDED status expands again, SAVED reloads a
        // copy up to a day old, and other statuses do nothing.
        if ( this.expandable )
        {
            AdHelper.refresh();

			PlaylistStatus status = Audio211870_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
    }

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is not written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if ( this.pendingTrack != null )
        {
            outState.putParcelable(
                "GettingTrackInfo", this.pendingTrack);
        }
		outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ( this.showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.expandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        // Binding and registering are each guarded by a flag or a null receiver, so they happen
        // once per start; updateControls at the end shows idle controls until the service
        // connects.
        super.onStart();

        // Store the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the main playback service
        if ( ! serviceBound && ! serviceBindPending )
        {
            serviceBindPending = true;
            // The START action with BIND_AUTO_CREATE creates the service when needed; the binding
            // lasts until onStop.
            Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.telrefen.burung.tekukurderkuku.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if ( ! cacheBound )
        {
            Intent intent = new Intent("com.telrefen.burung.tekukurderkuku.AudioCache.action.START", null,
                this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start receiving service updates
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.telrefen.burung.tekukurderkuku.broadcast.STATE_CHANGED");
            filter.addAction("com.telrefen.burung.tekukurderkuku.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telrefen.burung.tekukurderkuku.broadcast.POSITION_CHANGED");
            filter.addAction("com.telrefen.burung.tekukurderkuku.broadcast.TRACK_CHANGED");
            filter.addAction("com.telrefen.burung.tekukurderkuku.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		// Start receiving ringtone service updates
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
				"com.telrefen.burung.tekukurderkuku.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.telrefen.burung.tekukurderkuku.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        // Start receiving playlist manager updates
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
				"com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop()
    {
        // Saves the playlist for expandable lists unless a save is running, cancels the cache
        // sync, unbinds both services, unregisters the receivers and drops cached view references.
        super.onStop();

        // Save the playlist - it may have changed, such as shuffle order
        if ( this.expandable &&
			 ! Audio211870_PlaylistManager.isSaving(this) )
        {
            savePlaylist();
        }

        // Cancel any pending cache sync task
        if ( this.cacheSyncTask != null )
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the service
        if ( serviceBound || serviceBindPending )
        {
            // Unbinds once a bind was made, even if its connection has not come yet or the
            // service has since disconnected. The three receivers are unregistered here to pair
            // with their registration in onStart.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unbind from the audio cache service, which onStart always binds; until the next bind,
        // cache requests go to it as started-service intents
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        // Stop receiving service updates
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		// Stop receiving ringtone service updates
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        // Stop receiving playlist service updates
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate the links to the UI
        trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
    }

	@Override
	protected void onToolbarSwatchReady( int primaryColor,
										 int accentColor )
	{
		// A primary color of -1 leaves the control layout's background as it was, while the accent
		// still goes to applyToolbarColors.
		if ( primaryColor != -1 )
		{
			this.toolbarColor = primaryColor;

			// Redefine layout background using the swatch
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if ( layout != null )
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
        applyToolbarColors(accentColor);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; neither
	 * branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
           String action = intent.getAction();
           if ( "com.telrefen.burung.tekukurderkuku.SetRingtoneService.RINGTONE_SET".equals(action) )
           {
           }
           else if ( "com.telrefen.burung.tekukurderkuku.SetRingtoneService.ERROR".equals(action) )
           {
           }
        }
	}

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, carry over the stored repeat and
     * shuffle modes, sync with the service and refresh the list; LOADED also saves and restarts
     * the pause blink. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Is the service using the current activity playlist?
                boolean servicePlaying = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) )
                    {
                        servicePlaying = true;
                    }
                }

                // Preserve repeat and shuffle settings from pre-load runtime
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio211870_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist state
                    syncPlaylist(playlist);

                    updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    // Save the playlist - the loaded playlist might differ from the saved copy
                    savePlaylist();

                    // audioService was non-null when servicePlaying became true, and nothing in
                    // this handler clears it.
                    if ( servicePlaying )
                    {
                        // Send up-to-date playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }

                    updateControls();

                    if ( audioService != null && isPlayingPlaylist() &&
                         audioService.getPlayerState() == AudioService.PlayerState.Paused )
                    {
                        startStatusBlink();
                    }
                }
            }
            else if ( "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // Expand playlist so there is something to play
                expandPlaylist();
            }
            else if ( "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Is the service using the current activity playlist?
                boolean servicePlaying = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) )
                    {
                        servicePlaying = true;
                    }
                }

                // Preserve repeat and shuffle settings from pre-load runtime
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio211870_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;

                    // Set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist state
                    syncPlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( servicePlaying )
                    {
                        // Send up-to-date playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ( "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.telrefen.burung.tekukurderkuku.Audio211870.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String szStatus = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.PlaylistManager.extra.STATUS");
                if ( szStatus != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(szStatus);
                    switch ( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Remove progress display
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless isPlayingPlaylist holds. State changes update the buttons,
     * the blink and the row icons; position broadcasts move the bar; now-playing text updates the
     * title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ! isPlayingPlaylist() )
            {
                // Do nothing if playlist isn't the active playlist
            }
            else if ( "com.telrefen.burung.tekukurderkuku.broadcast.STATE_CHANGED".equals(action) )
            {
                String szState = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(szState);
                switch ( state )
                {
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopStatusBlink();  // Ensure any paused blinking is removed

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
						// Stopping blanks the title unless it already reads no_track.
						if ( statusText != null &&
							! statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // Refresh the list view to display updated icon
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.telrefen.burung.tekukurderkuku.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra("com.telrefen.burung.tekukurderkuku.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
			else if ( "com.telrefen.burung.tekukurderkuku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String szText = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.NOW_PLAYING_TEXT");
				if ( szText == null || szText.length() == 0 )
				{
					szText = getString(R.string.no_track);
				}
				else if ( audioService != null &&
						  audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						  statusText != null &&
						  ! statusText.equals(getString(R.string.no_track)) )
				{
					szText = "";
				}
				setTrackTitle(szText);
			}
            else if ( "com.telrefen.burung.tekukurderkuku.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.telrefen.burung.tekukurderkuku.broadcast.ERROR".equals(action) )
            {
                String szError = intent.getStringExtra("com.telrefen.burung.tekukurderkuku.extra.ERROR_MESSAGE");
				if ( szError != null )
				{
					setTrackTitle(szError);
				}
            }
        }
    }

	/**
	 * Runs on a background thread over the playlist, reconciling cache entries with the files on
	 * storage and with the service's current track; it returns true when anything changed so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the task reads the activity's fields directly
		 * from its background thread.
		 */
		Audio211870 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			// Obtain and set cache status
			if ( activity.playlist != null &&
				 activity.audioCacheService != null )
			{
				// Determine if media is mounted
				boolean mounted = false;
				String state = Environment.getExternalStorageState();
				if ( Environment.MEDIA_MOUNTED.equals(state) ||
					 Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
				{
					mounted = true;
				}
				// Queued downloads below start only when NetworkChecker allows network use.
				boolean isNetworkAllowed = NetworkChecker.isAllowed();
				if ( activity.audioService != null )
				{
					// Determine whether current track is playing,
					// paused, or streaming
					boolean samePlaylist = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					AudioItem current;
					// With a different playlist the later checks also require samePlaylist, so no
					// row is treated as the service's current track.
					if ( samePlaylist )
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}

					// Iterate through audio items to determine status and
					// provide download if in queued status
					int count = activity.playlist.size();
					for ( int i=0;i<count && ! isCancelled();i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null )
						{
							// No item at the index?
							continue;
						}

						String szUri = item.url;
						boolean isSameTrack = false;
						if ( current != null &&
							 item.url != null && current.url != null )
						{
							// Addresses are compared after normalizeUrl and ignoring case.
							isSameTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
								AudioItem.normalizeUrl(current.url));
						}

						if ( activity.audioCacheService.hasItem(szUri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(szUri);
							// A pinned entry loses its flag when its file is missing or storage is
							// not mounted, so an unmounted card unpins every pinned entry it
							// checks.
							if ( cacheItem.pinned )
							{
								// Item is pinned in cache, verify that actual file exists on storage
								boolean found = false;
								if ( mounted &&
									 activity.audioCacheService != null &&
                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                     new File(activity.audioCacheService.
                                         getCachedPath(szUri)).exists() )
								{
									found = true;
								}
								if ( ! found )
								{
									// Doesn't exist, so reset cache flag
									activity.audioCacheService.setItemFlag(szUri, false);
									result = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// Item is supposed to be downloaded, make sure it exists on storage
								boolean found = false;
								if ( mounted &&
									 activity.audioCacheService != null &&
                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                     new File(activity.audioCacheService.
                                         getCachedPath(szUri)).exists() )
								{
									found = true;
								}
								if ( ! found )
								{
									activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setItemFlag(szUri, true);
								}
								result = true;
							}

							// Download queued items, and reset playing or streaming
							// items that are no longer current
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued, cacheable, non-live items start downloading only when the
							// network is allowed.
							if ( isNetworkAllowed && itemState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isCacheable() &&
									 ! item.source.isLive() )
								{
									activity.audioCacheService.downloadFile(item.url);
								}
							}
							else if ( itemState == CacheItem.CacheState.PLAYING ||
									  itemState == CacheItem.CacheState.STREAMING )
							{
								if ( ! samePlaylist ||
									 ! isSameTrack )
								{
									activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// If current audio item is playing, update its status in the cache
						if ( samePlaylist && isSameTrack )
						{
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
								{
									activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.STREAMING);
									result = true;
								}
								else
								{
									activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.PLAYING);
									result = true;
								}
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Iterate through audio items to ensure that cache entries
					// are in sync with actual files
					int count = activity.playlist.size();
					for ( int i=0;i<count && ! isCancelled();i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null )
						{
							// No item at the index?
							continue;
						}

						String szUri = item.url;
						if ( activity.audioCacheService.hasItem(szUri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(szUri);
							if ( cacheItem.pinned )
							{
								// Item is pinned in cache, verify that actual file exists on storage
								boolean found = false;
								if ( mounted &&
									 activity.audioCacheService != null &&
                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                     new File(activity.audioCacheService.
										getCachedPath(szUri)).exists() )
								{
									found = true;
								}
								if ( ! found )
								{
									// Doesn't exist, so reset cache flag and set result flag
									activity.audioCacheService.setItemFlag(szUri, false);
									result = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// Item is supposed to be downloaded, make sure it exists on storage
								boolean found = false;
								if ( mounted &&
									 activity.audioCacheService != null &&
                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                     new File(activity.audioCacheService.
										getCachedPath(szUri)).exists() )
								{
									found = true;
								}
								if ( ! found )
								{
									activity.audioCacheService.setItemStatus(szUri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setItemFlag(szUri, true);
								}
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the task was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if ( ! isCancelled() )
			{
				// If any items were changed, reload the list as needed
				if ( changed &&
					 activity.playlistView != null )
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
