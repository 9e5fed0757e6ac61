/*
 * An activity that plays a list of audio tracks. It shows the list in a RecyclerView under a bar
 * of player controls, and offers a context menu on each row. The list is either built straight
 * from resource arrays or loaded and expanded by a separate playlist manager service. It is then
 * handed to a bound playback service, which sends broadcasts about state, position and now-playing
 * text back to this screen. A bound cache service tracks downloads per URL, and a background task
 * keeps its entries in step with the player and the disk. onStart binds the services and registers
 * the four receivers, and onStop releases all of them. Shuffle and repeat modes live in shared
 * preferences, so the buttons, the menu and both playlist copies read the same value.
 */
package com.telbevex.Sridevi;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio277538 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * fetch. DIALOG_TRACK_INFO shows the fetched result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They carry the track
     * info dialog, a pending fetch, the refresh-menu flags and the status line across recreation
     * of the activity.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Shared preferences file that holds the shuffle and repeat mode names. loadPlaylistMode and
     * loadRepeatMode read it, and setShuffleMode and setRepeatMode write it.
     */
    private static final String PLAYLIST_PREFERENCES = "com.telbevex.Sridevi.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * These three keys go to getPreferences instead, the activity's own file. They hold the first
     * fully visible row and the list's state and index, saved by savePlaybackPosition.
     */
    private static final String INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    /**
     * The file name handed to the cache service's switchCache. The cache receiver compares it with
     * the FILENAME extra, so a LOADED broadcast for another cache file does not start a sync here.
     */
    private static final String CACHE_FILENAME = "Audio277538_cache.dat";
    /**
     * Returned by startActivityForResult from the system write-settings screen and checked in
     * onActivityResult.
     */
    private static final int REQ_ENABLE_PERMISSION = 50;
    /**
     * Request codes 1 to 3 are used twice: as the permission request code, and to pick the
     * ringtone type in runWithStoragePermission and onRequestPermissionsResult. Renumbering them
     * changes both at once.
     */
    private static final int REQ_RINGTONE_PERMISSION = 1;
    private static final int REQ_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_ALARM_PERMISSION = 3;
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it once, and the share
     * paths use it when they have no track text.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * The request code and row position waiting on a permission dialog or on the settings screen.
     * -1 in either means nothing is pending. Each outcome (grant, denial, cancel, negative button)
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint of 0xDF alpha over white. applyThemeColors replaces both values once the
     * toolbar theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The last text given to setTrackTitleText, even when the view was missing. The Stopped and
     * now-playing branches compare it with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested keeps onStart from calling bindService a second time while an earlier
     * bind is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the return value of bindService in onStart, not from the connection callback. It
     * is therefore true as soon as the bind was accepted.
     */
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The visibility the blink runnable applies on its next tick. It flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument during construction on the main thread, so posted runnables
     * run on the UI thread. showTrackInfoDialog and the error paths depend on this.
     */
    private final Handler handler = new Handler();
    // Toggles the current time label on every tick while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown in the info dialog. setTrackInfo sets them, and they survive recreation through
     * the bundle. showingTrackInfo tells onPrepareDialog whether to fill the dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is set by the track-info menu entry and cleared when
     * the result dialog is posted or the progress dialog is cancelled. It is saved as a
     * Parcelable, so a fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last live stream URL whose remote fetch failed. isNewStreamUri compares against it to
     * skip the network fetch, and it is kept in the bundle under LAST_BAD_HTML.
     */
    volatile String lastFailedStreamUri;

    // The Audio277538 track-info helpers end a fetch through these: task and pending item
    // cleared, the new dialog scrolled to the top.
    void clearTrackInfoTask() { trackInfoTask = null; }
    void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    /**
     * True when Playlist.isExpandable reports that the track resources need the manager service.
     * This selects load-or-expand over a direct build in onCreate, and drives the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * The list shown in the recycler. onServiceConnected may replace it with the service's own
     * instance, and after that both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also when needRefreshAction removed the refresh
     * entry. startProgressWhenReady records a spinner request made before the item existed, so the
     * menu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * At most one sync runs at a time. startSyncTask cancels the previous one and onStop cancels
     * the current one.
     */
    private SyncCacheTask syncTask;
    private AudioCacheStore cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int rotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean playerEnabled = true;
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replies from the playlist manager service. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored modes, hand the list to the service and redraw.
     * NOT_LOADED falls back to expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. It is
                // true when a service is bound and either has no list at all or is on the same
                // list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored preference modes override whatever modes the manager saved inside the
                // loaded list, so the buttons and the list agree.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                final Playlist loaded = Audio277538_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service is synced before the view refresh, so the index the service is
                    // playing is already on the new list when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Only the LOADED branch writes the list back through the manager. The expand
                    // request itself asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // The blink is resumed here because a freshly adopted list may belong to a
                    // paused service, and the Paused broadcast may have come before this list.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one older than the requested age, so the list is rebuilt from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                final Playlist expanded = Audio277538_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The extra holds an enum name. Any status other than ERROR_EXPANDING is
                    // ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.telbevex.Sridevi.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Playback service broadcasts. Every one is ignored unless the service is on this activity's
     * list, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist())
                return;
            if ("com.telbevex.Sridevi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.telbevex.Sridevi.extra.STATE");
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // before the service has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause starts the blink of the current time label, and Preparing, Playing
                    // and Stopped all end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it may be null here and is looked up
                        // again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so an explicit no_track message stays on screen after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's play or pause marker follows
                // the service.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.telbevex.Sridevi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is used for both the seek bar and the time label. It has
                    // the same units as getDuration, which set the bar's maximum.
                    final int seekPosition = intent.getIntExtra("com.telbevex.Sridevi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.telbevex.Sridevi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text sent while the service
                // is stopped is replaced by "" when the status line shows something other than
                // no_track, so a stopped player does not show a stale title.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitleText(trackText);
            } else if ("com.telbevex.Sridevi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telbevex.Sridevi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line, and statusText becomes the message.
                final String errorMessage = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Every cache event redraws the rows. This activity's loaded cache is synced, a download made
     * with AUTOPLAY plays its track, and an error with a message is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The URI and message are read once for every action. Each branch below uses only the
            // ones it needs.
            final String uri = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
            final String message = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
            if ("com.telbevex.Sridevi.AudioCache.broadcast.LOADED".equals(action)
                    && CACHE_FILENAME.equals(intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME"))) {
                startSyncTask();
            } else if (("com.telbevex.Sridevi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.telbevex.Sridevi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false)
                    && playlist != null && playlist.indexOfUri(uri) >= 0) {
                playPlaylistItem(playlist.indexOfUri(uri));
            } else if ("com.telbevex.Sridevi.AudioCache.broadcast.ERROR".equals(action) && message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            // This runs after every branch, including events that match none, so rows redraw on
            // each cache event.
            if (recycler != null && recycler.getAdapter() != null)
                recycler.getAdapter().notifyDataSetChanged();
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a sync pass, in place of one still running. */
    private void startSyncTask() {
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new SyncCacheTask();
        syncTask.execute();
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". If hasWebLink() is true, a space and the URL follow. With no
     * title, only the URL is used and artist, album and year are ignored. A null item, or one with
     * neither title nor URL, gives an empty string, so callers share the app label.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String trackArtist = audioItem.artist;
                final String trackAlbum = audioItem.album;
                final String trackYear = audioItem.year;
                nowPlayingText = trackTitle;
                final boolean isArtistInfoAvailable = trackArtist != null && trackArtist.length() > 0;
                final boolean isAlbumInfoAvailable = trackAlbum != null && trackAlbum.length() > 0;
                final boolean isYearInfoAvailable = trackYear != null && trackYear.length() > 0;
                // Brackets are added only when at least one detail exists. For title "T", no
                // artist, album "B" and year "2001", the text becomes "T (B, 2001)". With no
                // details at all, it stays "T".
                if (isArtistInfoAvailable || isAlbumInfoAvailable || isYearInfoAvailable) {
                    nowPlayingText = nowPlayingText + " (";
                    if (isArtistInfoAvailable) {
                        nowPlayingText = nowPlayingText + trackArtist;
                        if (isAlbumInfoAvailable)
                            nowPlayingText = nowPlayingText + ", " + trackAlbum;
                        if (isYearInfoAvailable)
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                    } else if (isAlbumInfoAvailable) {
                        nowPlayingText = nowPlayingText + trackAlbum;
                        if (isYearInfoAvailable)
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                    } else if (isYearInfoAvailable) {
                        nowPlayingText = nowPlayingText + trackYear;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The web link is appended only in the titled branch. The untitled branch already
                // uses the URL as its whole text.
                if (audioItem.hasWebLink()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = url;
            }
        }
        // An empty result stays "", so callers can detect it and fall back to the app label. Any
        // other text is wrapped in the listening_to format string.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the player bar buttons by view id. Play, pause and stop send intents to the
        // bound service and do nothing while no service is bound.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first makes the service adopt this list and clears its error count. It
                    // then starts the service with the play action, the list's current index, and
                    // player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // With no list, track 0 is requested.
                    final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, the service rewinds. Otherwise only the local
                // current index moves and the rows redraw, and nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not playlist.shuffleMode, so it follows the
                // preference even before a list exists.
                final Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the icon, stores the
     * mode name, and shows msg when it is non-empty. The menu passes null, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the freshly
                // shuffled local list. When both are the same object (shared since
                // onServiceConnected), the first shuffle already covered it and a second would
                // reorder again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a loadPlaylistMode call right after, such as in
                // onPrepareOptionsMenu, reads the new value.
                editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain drawable with the inactive tint. SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local list, the icon and the stored preference all receive the new mode, in
     * that order. msg works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS share a drawable and differ only by tint. ONE_TRACK swaps to the
     * repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every answer, including denials and codes handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ENABLE_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second of the two gates before setAsMediaSound; write settings is checked first by the
     * context menu. The pair is recorded first because both the rationale dialog and the
     * permission request answer later.
     */
    private void runWithStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio277538.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code, which
                // also picks the sound type there.
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once and the pending pair is
            // cleared here instead of in a callback.
            switch (requestCode) {
                case REQ_RINGTONE_PERMISSION:
                    setAsMediaSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION_PERMISSION:
                    setAsMediaSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM_PERMISSION:
                    setAsMediaSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns the label that error toasts use. Any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and the callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime check for writing system settings, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Explains the need in a dialog first. The positive button opens the system screen for this
     * package with request code 50, and the answer lands in onActivityResult, which resumes the
     * storage gate.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.telbevex.Sridevi"));
                        startActivityForResult(settingsIntent, REQ_ENABLE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. A cancel,
        // such as back or a tap outside, goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service is on this
        // list. For example, isPlaying true with the service on another list still shows play.
        final boolean playingOurPlaylist = isPlaying && isPlayingOurPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A fresh builder-made playlist
     * without tracks becomes the manager's current one. The manager is asked to save the result to
     * the JSON file and to report back with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.EXPAND", null, context, Audio277538_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        // The same id string as the builder in onCreate, so both paths describe one playlist.
        builder.id = "Audio277538/playlist_762336_633959_277538";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio277538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277538_track_files);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277538_track_titles);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277538_track_descriptions);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277538_track_types);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277538_playlist.json");
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON list, subject to the given maximum age. Callers pass
     * one day (86,400,000 ms) or 0. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter triggers an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.LOAD", null, this, Audio277538_PlaylistManager.class);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277538_playlist.json");
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, so the recycler keeps its
     * adapter. The view then scrolls to the first fully visible row saved by savePlaybackPosition,
     * or to 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277538));
            } else {
                final AudioListAdapter listAdapter = (AudioListAdapter) recycler.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(INDEX_PREFERENCE, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A one-shot flag. It restarts at item 0 when the service is stopped, or paused on a
            // different list, and is then cleared.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playPlaylistItem(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list still matches the old local list, only the playback
                // state is copied. When it is a different playlist altogether, the method returns
                // and the service keeps its own list.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while the new list holds the
                    // item the service is playing there. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URL.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list on
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever a service is bound and the early return did not happen. The service
            // always ends up holding newPlaylist, with its error count reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * while the service is on this list. With a track loaded, it sets the maximum to the duration,
     * fills both time labels and starts the one-second updater if playing, then installs a
     * listener for user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first refresh comes after 1000 ms, and progressUpdater keeps
                        // reposting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser screens out setProgress calls made by the updater and the
                        // broadcasts, so only a drag seeks. The time label follows the drag even
                        // when the service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when a service is bound, a list exists and the service's list is the same playlist
     * by isSameAs. Most controls check this before sending commands.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Refreshes the seek bar and current time every second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the chain after one more tick. It is a
     * no-op once seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands itself back through a ServiceBinder, and get() on its service
            // field yields the instance. The cast assumes this binder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when this activity binds, the time label starts
            // blinking without waiting for a broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service holds a non-empty copy of this playlist, this activity
                    // adopts the service's object. Index, order and state are then shared, and
                    // autoplay is switched off.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoplay(false);
                        final AudioListAdapter listAdapter = (AudioListAdapter) recycler.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoplay(false);
                }
                if (needsPlaylistRefresh) {
                    playPlaylistItem(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from preferences on every connect, whether or not a list
            // exists yet.
            final Playlist.ShuffleMode mode = loadPlaylistMode();
            updateShuffleIndicator(mode);
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each bind switches the cache service to this activity's cache file and starts a
            // sync. A later LOADED broadcast for the same file syncs again.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            startSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is left set, so a sync that is still running reads the old
            // reference.
            cacheMonitor = null;
        }
    };

    /**
     * The blink runnable toggles currentTimeView on each tick. It skips ticks while the view has
     * not been looked up yet.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A blink can stop with the label hidden, so stopping forces it visible. When the view was
     * never found, the blinker is not stopped either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three text setters look their view up lazily and cache it. A missing view makes the call
     * a no-op, apart from statusText in setTrackTitleText.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. The fallback chain (list, then
     * service, then SEQUENTIAL) is used only when no preferences object is returned.
     * loadRepeatMode below follows the same pattern with OFF.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, falling
     * back to 0 when none is complete, together with the list's state and current index when a
     * list exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(INDEX_PREFERENCE, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for ringtones a telephony radio. Each failure shows its own toast. On success it starts
     * SetRingtoneService with the item, the list's folder and the sound type.
     */
    private void setAsMediaSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a reported phone type of NONE counts as no telephony. A missing TelephonyManager counts
     * as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the list's current index even when nothing can play. Playback needs both an item from
     * the adapter and a bound service. If the service is not bound, the play intent doubles as the
     * bind intent. Otherwise the seek bar is refreshed at once.
     */
    private void playPlaylistItem(int position) {
        if (playlist != null) {
            // The current index moves before the service check, so without a service the row still
            // becomes current.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = (listAdapter != null) ? listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitleText or updateSeekBar looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.SAVE", null, this, Audio277538_PlaylistManager.class);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277538_playlist.json");
        Audio277538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A swatch of -1 means no toolbar swatch, so the active color comes from the toolbar theme's
     * primary text color, if that theme exists. The inactive color comes from the theme's
     * secondary text color, with the active color passed as fallback. Shuffle and repeat start
     * inactive until their indicators are applied.
     */
    private void applyThemeColors(int swatchForeground) {
        if (swatchForeground == -1) {
            final int toolbarTheme = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeResolver.getPrimaryTextColor(ThemeResolver.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = swatchForeground;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeResolver.getSecondaryTextColor(ThemeResolver.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.supportsTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchForeground) {
        // A toolbar color of -1 leaves the control bar's background as it is. Tinting runs in
        // either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchForeground);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the recycler, and restores dialog and menu
     * state from the bundle. It then picks the playlist source: wait for a manager that is already
     * busy, load or expand through the manager, or build the list directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoringTrackInfo = false;
        setToolbarTitle(R.string.Audio277538_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking a new one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View stubControls = musicControls.inflate();
            if (stubControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appLabelId == -1)
            appLabelId = AppLabels.getAppLabelId(this);
        // Restores the dialog and refresh flags. restoringTrackInfo is true when the info dialog was
        // open or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // needsPlaylistRefresh always starts false in a new instance, whatever was saved.
        needsPlaylistRefresh = false;
        // A load or expansion is already running, for example across a rotation, so no second
        // request is sent. Its result arrives as a broadcast. Expandability is computed only on a
        // fresh start, because the bundle already holds it.
        if (Audio277538_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277538_track_types, R.array.Audio277538_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio277538_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            // Nothing is running. Expandable lists go through the manager, and others are built
            // here from the four resource arrays with the stored modes, then shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277538_track_types, R.array.Audio277538_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when the track info dialog was showing or being
                // fetched.
                loadPlaylistIfStale((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio277538/playlist_762336_633959_277538";
                builder.setTracks(this, R.array.Audio277538_track_files,
                        R.array.Audio277538_track_titles, R.array.Audio277538_track_descriptions,
                        R.array.Audio277538_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.show(this, adLayout);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // A first tint from the theme. onToolbarSwatchReady may apply a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * True only for a non-null uri that differs from the last URL whose remote fetch failed. Null
     * gives false.
     */
    private boolean isNewStreamUri(String uri) {
        boolean isNew = false;
        if (uri != null) {
            if (!uri.equals(lastFailedStreamUri)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * service's path for it. SyncCacheTask uses this to clear stale downloaded flags.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Fills the dialog texts. With a real result, the title is the item title, a blank line, then
     * the stream's song title, e.g. "Radio" and "Song" give "Radio", an empty line, "Song". The
     * stream block is five lines: status, listeners, peak, maximum and bitrate. Artist, album and
     * year are always blank, so onPrepareDialog hides them.
     */
    private void setTrackInfo(AudioItem audioItem, ItemResult result) {
        // The result is compared by reference with ItemResult.empty(), which is the value the
        // no-fetch paths pass.
        if (result != null && result != ItemResult.empty()) {
            final String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and the pending item right away on the caller's thread. It posts the UI work
     * to the main handler, so fetch callbacks may call it from any thread. The posted work closes
     * the progress dialog, fills the texts, resets the scroll and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ItemResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Runs off the main thread and reconciles each cache entry of this list with the disk and with
     * the player. It returns whether anything changed, and onPostExecute then redraws the rows. It
     * checks isCancelled between items so onStop or a new sync can stop it.
     */
    final class SyncCacheTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean isDirty = false;
            if (playlist != null && cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, currentItem is the empty item, so no
                    // row counts as playing.
                    final AudioItem currentItem = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlaying = AudioItem.isSameTrack(item, currentItem);
                            if (cacheService.containsItem(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // The downloaded flag is cleared unless caching is enabled and
                                // the cached file exists.
                                if (cacheItem.downloaded && !(cacheEnabled && isCachedFileAvailable(url))) {
                                    cacheService.setItemDownloaded(url, false);
                                    isDirty = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued entries for cacheable, non-live
                                // items are handed to the cache service here.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of this list is reset to STOPPED.
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        if (!isSamePlaylist || !isPlaying) {
                                            cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                            isDirty = true;
                                        }
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. In any other state, its status is left
                            // as it is.
                            if (isSamePlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        isDirty = true;
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        isDirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the stale downloaded flags are cleared.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.containsItem(url) && cacheService.getCacheItem(url).downloaded
                                    && !(cacheEnabled && isCachedFileAvailable(url))) {
                                cacheService.setItemDownloaded(url, false);
                                isDirty = true;
                            }
                        }
                    }
                }
            }
            return isDirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object dirty) {
            Boolean changed = (Boolean) dirty;
            // A cancelled task, or one that changed nothing, skips the redraw.
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lowercased activity type plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277538_activity_title);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The progress dialog is
     * removed after each use, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. The result dialog is then never posted.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, rule and text only when its text is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null)
                            artistHead.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null)
                            artistHead.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null)
                            albumHead.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null)
                            albumHead.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null)
                            yearHead.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null)
                            yearHead.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View scHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHead != null)
                            scHead.setVisibility(View.VISIBLE);
                        if (scLine != null)
                            scLine.setVisibility(View.VISIBLE);
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHead != null)
                            scHead.setVisibility(View.GONE);
                        if (scLine != null)
                            scLine.setVisibility(View.GONE);
                        if (scText != null)
                            scText.setVisibility(View.GONE);
                    }
                    View descHead = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHead != null)
                            descHead.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout through post,
                                // because scrolling before the text is measured would have no
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHead != null)
                            descHead.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by source: remote metadata for live streams, an asset descriptor
            // for bundled files, and a local read for anything else. Each task reports back
            // through a listener that ends in showTrackInfoDialog.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewStreamUri(pendingItem.uri)) {
                        // The listener records a failed URL in lastFailedStreamUri, which makes
                        // isNewStreamUri skip it next time.
                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio277538ItemListener(this, pendingItem));
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        // A stream whose last remote fetch failed shows the dialog at once with an
                        // empty result, without another network attempt.
                        showTrackInfoDialog(pendingItem, ItemResult.empty());
                    }
                } else {
                    Audio277538TrackInfoListener callbacks = new Audio277538TrackInfoListener(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        trackInfoTask = task;
                        try {
                            // A list folder prefixes the asset path. For example, folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3". An empty or null folder uses the
                            // uri alone.
                            String assetFilePath = pendingItem.uri;
                            final String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            final AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFilePath);
                            task.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // empty-info runnable is posted instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio277538EmptyTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after the process was recreated without one,
                // the progress dialog closes with a toast.
                if (handler != null) {
                    handler.post(new Audio277538ErrorToast(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastFailedStreamUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the playing row only while the service is on this list and not
                // stopped. Otherwise a toast says there is no current track.
                if (isPlayingOurPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved first, so refreshPlaylistView can scroll back to it
                // once the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The service's current title wins whenever it has a track, skipping the no_track
                // text, and its web link is appended. Otherwise the local current item is
                // formatted by buildNowPlayingText, and an empty result falls back to the app
                // label.
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        messageText = getString(R.string.listening_to, trackTitle);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (messageText.length() > 0)
                            messageText = messageText + " ";
                        messageText = messageText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int posn = item.getItemId();
        boolean handled = false;
        if (posn != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // Sound-type actions pass two gates. Without write-settings access, the
                        // system screen comes first, and onActivityResult then continues with the
                        // storage permission check.
                        if (canWriteSystemSettings()) {
                            runWithStoragePermission(REQ_RINGTONE_PERMISSION, posn);
                        } else {
                            requestWriteSettings(REQ_RINGTONE_PERMISSION, posn);
                        }
                    }
                    handled = true;
                    break;
                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            runWithStoragePermission(REQ_NOTIFICATION_PERMISSION, posn);
                        } else {
                            requestWriteSettings(REQ_NOTIFICATION_PERMISSION, posn);
                        }
                    }
                    handled = true;
                    break;
                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            runWithStoragePermission(REQ_ALARM_PERMISSION, posn);
                        } else {
                            requestWriteSettings(REQ_ALARM_PERMISSION, posn);
                        }
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(posn);
                            if (selectedItem != null) {
                                // Builds the text for the chosen row, not for the playing track,
                                // and falls back to the app label when the row gives no text.
                                String messageText = buildNowPlayingText(selectedItem);
                                if (messageText.length() == 0)
                                    messageText = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(posn);
                        if (selectedItem != null) {
                            // Only the item is stored here. onPrepareDialog for the progress
                            // dialog starts the fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11: // download and play when done
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(posn);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                // The bound path calls the cache service directly. The unbound
                                // path starts it with AUTOPLAY true, and the cache receiver later
                                // plays the row when DOWNLOADED or ALREADY_IN_CACHE carries that
                                // flag.
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false, true);
                                } else {
                                    final Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(posn);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(posn);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                final Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(posn);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // play selected
                    // Play and resume both restart through playPlaylistItem, so resume also passes
                    // the row's index to the service.
                    playPlaylistItem(posn);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // resume selected
                    playPlaylistItem(posn);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // pause selected
                    if (audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service is on this list and isCurrentIndex
                        // holds for the position.
                        boolean isSelectedCurrent = (isSamePlaylist) && playlist.isCurrentIndex(posn);
                        if (isSelectedCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop selected
                    if (audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedCurrent = (isSamePlaylist) && playlist.isCurrentIndex(posn);
                        if (isSelectedCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // restart selected from the beginning
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedCurrent = (isSamePlaylist) && playlist.isCurrentIndex(posn);
                        boolean updated = false;
                        // For the row the service is playing, the service seeks to 0 and the
                        // cached progress resets. For any other row only the cached progress
                        // resets, which needs a bound cache service. The rows redraw only when
                        // something changed.
                        if (isSelectedCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            updated = true;
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemUri(posn), 0);
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(posn), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(int posn) {
        if (posn >= 0) {
            playPlaylistItem(posn);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                if (selectedItem != null)
                    addItemActions(menu, selectedItem, position);
            }
        }
    }

    /**
     * The cache and player entries (groups 11 to 19) whose handlers can act on the row: the
     * downloads for a file not yet cached, cancel while it downloads, delete once downloaded, and
     * play, resume, pause and stop by the state of the service's current track.
     */
    private void addItemActions(ContextMenu menu, AudioItem selectedItem, int position) {
        final CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
        final boolean current = isPlayingOurPlaylist() && playlist.isCurrentIndex(position);
        final boolean playing = current && audioService.isPlaying();
        final boolean paused = current && audioService.isPaused();
        if (selectedItem.isCacheable() && !selectedItem.source.isLive() && !cacheItem.downloaded
                && cacheItem.status != CacheItem.Status.DOWNLOADING) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.status == CacheItem.Status.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        if (!playing && !paused)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        if (playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playing || paused)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        if (audioService != null && (playing || paused || cacheItem.progress > 0))
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        if (cacheItem.downloaded)
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind uses the START action with player type 0. serviceBindRequested stays
                // set until onStop, so a slow connection is not bound twice.
                Intent startIntent = new Intent("com.telbevex.Sridevi.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is started as well, so downloads outlive this activity's binding.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.telbevex.Sridevi.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            // The cache receiver listens for these seven events.
            for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "DELETED", "LOADED", "ERROR"}) {
                intentFilter.addAction("com.telbevex.Sridevi.AudioCache.broadcast." + event);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevex.Sridevi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telbevex.Sridevi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telbevex.Sridevi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telbevex.Sridevi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telbevex.Sridevi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        // The visible row is saved every time the activity leaves the foreground.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.reload();
            final PlaylistStatus status = Audio277538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy saving or expanding. It then cancels
        // the sync, unbinds both services, unregisters all receivers, drops the cached views and
        // stops the spinner.
        super.onStop();
        if (playlistExpandable && !Audio277538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // serviceBindRequested is reset together with serviceBound, so the next onStart binds
            // again.
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next lookups re-find these views, whose references were dropped at stop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A metadata fetch still running is cancelled, and the pending item and the service
        // reference are dropped, because this activity is finished.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
