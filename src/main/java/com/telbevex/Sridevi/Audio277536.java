/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is built
 * from resource arrays when it cannot be expanded. Otherwise Audio277536_PlaylistManager loads or
 * expands it by intent and hands it back through its static current-playlist slot plus a
 * broadcast. Shared state lives in the playlist, audioService and cacheService fields, which UI
 * handlers, broadcast receivers and the background CacheStateTask all read. onStart binds the
 * services and registers the receivers, and onStop undoes both; a service connection and a
 * playlist broadcast can arrive in either order, so each path reconciles the activity's playlist
 * with the player's. Ringtone requests pass through a write-settings check and then a
 * storage-permission request, with pendingPermissionType and pendingItemIndex carrying the choice
 * across those callbacks.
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

/**
 * Activity that shows an audio playlist and controls its playback.
 */
public class Audio277536 extends AndromoActivity implements AudioListAdapter.PlaylistItemListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; isParentReachable uses it only to test whether the
     * "material" theme is supported.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    // Constants
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the matching dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preferences file that holds the shuffle and repeat modes as enum names. The list scroll
     * index goes to getPreferences() instead, so it is kept apart from these.
     */
    private static final String ACTIVITY_PREFS_NAME = "com.telbevex.Sridevi.AudioActivity";
    private static final String PREF_CURRENT_PLAYLIST_REPEAT = "REPEAT_MODE";
    private static final String PREF_CURRENT_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stored with getPreferences() by saveListState and read back by setupList to scroll the list
     * to the row that was first fully visible.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Keys for the instance-state Bundle; onSaveInstanceState writes each of them and onCreate
     * reads them back when the activity is recreated.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastFailedStreamUri in the saved state, so a stream whose metadata fetch failed is
     * still skipped after recreation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION_SCROLL = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Set when bindService is called for audioConnection, before any connection arrives. It keeps
     * onStart from binding twice, and it tells onStop to unbind even if onServiceConnected never
     * ran.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Until the connection
     * arrives it is null, so almost every handler checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Context-menu download and delete actions call it
     * directly when it is set, and fall back to intents when it is not.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the bindService result from onStart, so it is true once binding is requested, before
     * the connection arrives; onStop unbinds while it is true.
     */
    private boolean cacheBound;
    /**
     * The one cache-state pass allowed at a time; startCacheTask cancels the old task before it
     * replaces it, and onStop cancels it.
     */
    private CacheStateTask cacheTask;
    private AudioCacheStore cacheHelper;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Either the activity's own playlist or, once onServiceConnected finds the two are the same,
     * the service's playlist object itself. A loaded or expanded playlist from the manager
     * replaces it.
     */
    private Playlist playlist;

    // Player
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Ringtones
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Toast
    private Toast toast = null;
    /**
     * Each flag gates one context-menu entry. Ringtone, notification, alarm and share start
     * enabled, and onContextItemSelected checks the same flag again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar instead of pinning
     * it as an always-shown action.
     */
    private boolean shareActionEnabled = true;

    // Controls
    private int toolbarColor;
    /**
     * Looked up lazily by id. updatePlayPauseButtons keeps exactly one of play and pause visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTitleText, kept even when no title view exists. It survives
     * recreation through the saved state, and the receivers compare it with the no_track string.
     */
    private String statusText;

    // Text and progress views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached after its first lookup. playTrackAt and onStop set it back to null, so the next
     * updateSeekBar fills the title from the service again.
     */
    private TextView titleView;

    /**
     * Created with the activity, so its posts run on the UI thread. Metadata-task callbacks post
     * dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. While it is null, a refresh
     * progress request waits in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh indicator was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then. The flag is also carried through the saved state.
     */
    private boolean progressWhenReady = false;
    /**
     * Set to true for expandable playlists; onCreateOptionsMenu keeps the refresh item only while
     * it is true.
     */
    private boolean needRefresh = false;    // False if we don't need to refresh the playlist.
    /**
     * Set true when a non-configuration instance is retained, and set back to false in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds. playTrackAt
     * binds again while it is false.
     */
    private boolean audioBound = false;

    /**
     * 1 = ringtone, 2 = notification sound, 3 = alarm, and -1 = nothing pending. The same number
     * is the request code for the storage-permission request, so onRequestPermissionsResult can
     * map it back to a ringtone type.
     */
    private int pendingPermissionType = -1;

    // Indicator settings
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Resolved once in onCreate; the share actions use it to name the app when no track
     * description is available.
     */
    int appLabelId = -1;

    // Track info window
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; OK or cancel clears it. onPrepareDialog fills the
     * view only while it is true, and it is saved so a recreated activity shows the same contents.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description. It is read from the live ScrollView when state
     * is saved and applied again after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The dialog's text sections. showTrackInfo fills them, onPrepareDialog shows a heading for
     * each non-empty one, and each one survives recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Choosing track info in the context menu sets it,
     * and onPrepareDialog of the progress dialog starts a task for it. When it is saved as a
     * parcelable, the recreated activity loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo and the helpers clear it when a fetch ends.
     */
    TrackInfoTask trackInfoTask;

    // The track-info helpers (Audio277536EmptyTrackInfoRunnable, Audio277536TrackInfoListener) end
    // a fetch through these: task and pending item cleared, the new dialog scrolled to the top.
    void clearTrackInfoTask() { trackInfoTask = null; }
    void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * A stream URI equal to this value is not fetched again; see isNewStreamUri.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the playlist comes from Audio277536_PlaylistManager rather than from static
     * arrays. It decides whether onRestart reloads or expands, whether onStop saves, and whether
     * the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList starts track 0 and clears the flag;
     * onCreate sets it to false.
     */
    private boolean resumePending;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the UI thread once the bind completes. Cached views, the playlist and the
        // blinker all depend on the service reference obtained here.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, and its service reference yields the
            // AudioService instance that the bind intent targeted.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioBound = true;
            // Now that the service is known, sets the seek bar range, position, title and
            // play/pause buttons, and starts the progress loop if a track is playing.
            updateSeekBar();

            // Check whether the player is paused and, if so, set blinker.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update the current playlist with the player service playlist, if it's the same as the original.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds the same playlist (by isSameAs), the activity adopts
                    // the service's object so current index and state are shared. If the service's
                    // playlist is null or empty, it is given ours instead. A different, non-empty
                    // service playlist is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover to the service clears its error counter and turns autoplay
                        // off, and the same pair appears wherever this activity changes what the
                        // service plays.
                        audioService.errorCount = 0;
                        audioService.setAutoplay(false);
                        // Update the adapter.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoplay(false);
                }

                // A resume requested before the service was available starts from the first track
                // now.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // Redraws both mode indicators after connecting, since the service's state may have
            // changed the buttons' look.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindRequested stays true, so onStart does not bind again
            // until onStop has unbound.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Assign the cache file used by this activity.
            cacheService.switchCache("Audio277536_cache.dat");
            // Runs a cache-state pass at once, so rows show the right download and play status for
            // the cache that is loaded now.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache helper when the cache service disconnects.
            cacheHelper = null;
        }
    };

    // Blinker
    private boolean blinkOn = false;
    /**
     * The wrapped runnable toggles the current-time view between visible and invisible on each
     * run. startBlinking starts it for a paused player; stopBlinking stops it and leaves the view
     * visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then posts itself again one second later while the
     * service reports playing. Once playback stops, the chain ends until updateSeekBar or a
     * Playing broadcast posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        // Update the seek bar.
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the recycler, the control-bar stub, the ad
        // container and the title and time views looked up below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper reports that the "material" theme is
        // supported.
        return themeHelper.supportsTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Returns a description of a ringtone type.
     * @param ringtoneType The ringtone type.
     * @return The description.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Returns a "listening to" description of a track.
     * @return The description.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null
         && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            result = item.title;    // Always use the title.
            // Builds the text in brackets from the non-empty parts in the order album, artist,
            // year. Example: title "Song", album empty, artist "Band", year "1999" gives "Song
            // (Band, 1999)". With no extra parts it is just "Song".
            if (hasAlbum || hasArtist || hasYear) {
                // Also include album, artist and/or year if known.
                result += " (";
                if (hasAlbum) {
                    result += album;
                    if (hasArtist) {
                        result += ", " + artist;
                    }
                    if (hasYear) {
                        result += ", " + year;
                    }
                }
                else if (hasArtist) {
                    result += artist;
                    if (hasYear) {
                        result += ", " + year;
                    }
                }
                else if (hasYear) {
                    result += year;
                }
                result += ")";
            }
            // The title is non-empty on this branch, so a web link always goes after one space.
            if (item.hasWebLink()) {
                // Include the web link.
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        }
        else if (item != null
              && item.uri != null && item.uri.length() > 0) {
            // No title, use the file name.
            result = item.uri;
        }

        // Wrapped in listening_to unless still empty because the item is null or has neither title
        // nor URI; callers then share the app label.
        result = result.length() == 0 ? result : getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Checks for and/or requests write permission, then sets the ringtone if the permission is granted.
     * @param requestCode The request code for this operation.
     * @param pos The playlist position.
     */
    private void setRingtoneWithPermission(int requestCode, final int pos) {
        pendingPermissionType = requestCode;
        pendingItemIndex = pos;

        // Asks for WRITE_EXTERNAL_STORAGE unless it is already granted. When the system says a
        // rationale should be shown, a confirm dialog comes first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Still need permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                     getString(R.string.file_save_permission_request),
                     new DialogInterface.OnClickListener() {
                         @Override
                         public final void onClick(DialogInterface dialog, int which) {
                             // showConfirmDialog routes OK and Cancel to this one listener, so the
                             // button id decides. Any answer other than OK drops the pending
                             // request.
                             switch (which) {
                                 case DialogInterface.BUTTON_NEGATIVE:
                                     pendingPermissionType = -1;
                                     pendingItemIndex = -1;
                                     break;
                                 case DialogInterface.BUTTON_POSITIVE:
                                     // Requests with pendingPermissionType, which equals the
                                     // requestCode given to this method, so the result case
                                     // matches the ringtone type.
                                     ActivityCompat.requestPermissions(Audio277536.this,
                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                             pendingPermissionType);
                                     break;
                                 default:
                                     pendingPermissionType = -1;
                                     pendingItemIndex = -1;
                                     break;
                             }
                         }
                     },
                     new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialogInterface) {
                             pendingPermissionType = -1;
                             pendingItemIndex = -1;
                         }
                     }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already have permission, proceed with setting the ringtone.
            switch (requestCode) {
                // The request code maps straight to a ringtone type. An unknown code sets nothing,
                // but the pending fields are still cleared below.
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the ringtone service to set the selected track as a ringtone, notification or alarm sound.
     * @param pos The playlist position.
     * @param ringtoneType The ringtone type.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, older than maxAge
     * milliseconds counting as stale. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver expand the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.LOAD",
                null,
                this,
                Audio277536_PlaylistManager.class);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277536_playlist.json");
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows track information. Called after the metadata download finishes or fails.
     * @param result the result of the metadata download.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog from the screen.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or ItemResult.empty() leaves only the item's title, with an
                    // empty stream section that onPrepareDialog hides.
                    if (result == null || result == ItemResult.empty()) {
                        // Error, or no stream metadata.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Ok, have results.
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line separators, then "Tune". An empty song title leaves the item
                            // title alone.
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        StringBuilder shoutcastBuilder  = new StringBuilder();
                        // A status of 0 shows offline; any other value shows online.
                        shoutcastBuilder.append(result.status != 0
                                ? Audio277536.this.getString(R.string.metadata_status_online)
                                : Audio277536.this.getString(R.string.metadata_status_offline))
                                .append(newline)
                                .append(Audio277536.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(newline)
                                .append(Audio277536.this.getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(newline)
                                .append(Audio277536.this.getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(newline)
                                .append(Audio277536.this.getString(R.string.metadata_bitrate,
                                        result.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those sections; only the title, stream and description sections can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog calls onCreateDialog to inflate trackInfoView; every
                    // showing then runs onPrepareDialog, which copies these fields into it.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint and keeps whichever icon is already set.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's. The service playlist is
     * shuffled only when its order differs from ours, so one whose order already matches is not
     * shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update the playlists
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
             && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle state
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_CURRENT_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Button toggles pass a message; menu choices pass null and show no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes use the plain icon with the
     * inactive tint, and ALL_TRACKS uses it with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then to the local playlist; the local one may be the
     * same object when it was adopted from the service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the new repeat state
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_CURRENT_PLAYLIST_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Displays a confirmation dialog.
     * @param message the message to display.
     * @param okListener receives the button clicks.
     * @param onCancelListener receives the cancel event.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener. Back or a touch outside goes to onCancelListener
        // instead, so callers must reset their pending state in both.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Ensure the playing song is in the current playlist
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares the specified stream URI to the last one whose metadata fetch failed.
     * @param uri the stream URI to compare.
     * @return true if the URI is new; false if it is the last failed one.
     */
    private boolean isNewStreamUri(String uri) {
        // A null URI is never new. A stream URI equal to lastFailedStreamUri is not fetched again;
        // onPrepareDialog shows the plain item for it instead.
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Asks the user to allow writing the system settings before setting a ringtone.
     */
    private void requestWriteSettingsPermission(int requestCode, final int pos) {
        pendingPermissionType = requestCode;
        pendingItemIndex = pos;

        showConfirmDialog(
             getString(R.string.write_settings_permission_request),
             new DialogInterface.OnClickListener() {
                 @Override
                 public final void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                         case DialogInterface.BUTTON_NEGATIVE:
                             pendingPermissionType = -1;
                             pendingItemIndex = -1;
                             break;
                         case DialogInterface.BUTTON_POSITIVE:
                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             // The package URI must name this application so the settings screen
                             // opens on its own toggle.
                             intent.setData(Uri.parse("package:com.telbevex.Sridevi"));
                             startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                             break;
                         default:
                             pendingPermissionType = -1;
                             pendingItemIndex = -1;
                             break;
                     }
                 }
             },
             new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                     pendingPermissionType = -1;
                     pendingItemIndex = -1;
                 }
             }
        );
    }

    /**
     * Shows a toast message. Will not if the text is null or empty.
     * @param text The text to display.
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

    private static String buildEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * titleColor of -1 means: use the toolbar theme's primary text color. If there is no toolbar theme,
     * activeColor keeps its earlier value. The inactive color is derived from the active one, or
     * equals it when no toolbar theme is set.
     */
    private void applyThemeColor(int titleColor) {
        // Set the color theme.
        if (titleColor == -1) {
            int toolbarTheme = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeResolver.getPrimaryTextColor(ThemeResolver.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = titleColor;
        }

        // Inactive color is based on the same theme color.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeResolver.getSecondaryTextColor(ThemeResolver.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply color to static views
        ImageView v = (ImageView) this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) this.findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) this.findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators are reset to the inactive tint here; updateModeIndicators gives an
        // active mode its colour again.
        v = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio277536_activity_title);

        // Set up the playback controls
        ViewStub control = (ViewStub) findViewById(R.id.music_controls);
        if (control != null) {
            control.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated control bar keeps the id from its own layout instead of
            // taking the stub's.
            control.setInflatedId(View.NO_ID);
            View result = control.inflate();
            if (result == null) {
                control.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The activity is the click listener for every control, and onClick tells them apart by
        // view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getAppLabelId(this);
        }

        boolean needResumeDownloading = false;
        // Restore the track info window
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastFailedStreamUri = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            needResumeDownloading = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Puts the last status text back into the title view before any service broadcast
                // can change it.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Get the playlist
        resumePending = false;
        // When the manager is idle, the playlist source is chosen here. When it is busy, its
        // broadcast delivers the playlist later.
        if (!Audio277536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio277536_track_types,
                    R.array.Audio277536_track_files);
            if (playlistExpandable) {
                // Playlist needs to be loaded; consider it old after one day.
                needRefresh = true;
                // The max age drops to 0 when the
                // activity is recreated with the track info dialog open or a metadata fetch
                // pending.
                loadPlaylist(
                   (!showingTrackInfo && !needResumeDownloading) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Playlist can be created from static data
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id that expandPlaylist gives its playlist.
                builder.id = "Audio277536/playlist_762336_633959_277536";
                Playlist.Builder tracksBuilder = builder.setTracks(
                        this,
                        R.array.Audio277536_track_files,
                        R.array.Audio277536_track_titles,
                        R.array.Audio277536_track_descriptions,
                        R.array.Audio277536_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the static playlist
                // starts in the user's last chosen modes.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                // The static playlist is ready at once, so the adapter can be built now instead of
                // after a broadcast.
                setupList();
            }
        }
        else {
            // Playlist is being loaded/expanded already
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277536_track_types,
                        R.array.Audio277536_track_files);
            }
            // An expansion in progress shows the refresh indicator, or queues it until the menu
            // exists.
            if (Audio277536_PlaylistManager.isExpanding(this)) {
                // Show the activity indicator in the Options menu
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the toolbar theme's colors. onToolbarSwatchReady may apply them again with a
        // swatch title color.
        applyThemeColor(-1);
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Without the item yet,
     * the flag defers this to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            // Display it when it's ready.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if present and always clears the deferred request, so a menu built
     * later does not start it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar every time because onStop sets the field to null. The bar is enabled
     * only while the service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only after playTrackAt or onStop has reset titleView, so
                    // later status text such as errors is not overwritten.
                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop; once the service stops playing,
                    // progressUpdater stops posting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on every call. It reacts only to user drags and seeks only when
                // this playlist is the one playing; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // This is the currently playing track.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the Play/Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or another playlist playing, the bar is just disabled; its
                // position and the buttons stay as they were.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTitleText(String text) {
        // Save the last status text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the row as current in our playlist, then gives that playlist to the service and sends
     * the play action with TRACK_INDEX. The item is taken from the adapter, so nothing plays while
     * the adapter or service is missing.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
            intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", pos);
            // startService carries the play command, so playback is not tied to this activity's
            // binding.
            startService(intent);

            // Setting the field to null makes the next updateSeekBar show the new track's title.
            titleView = null;
            if (!audioBound) {
                bindRequested = true;
                // A fresh bind uses the play intent; once connected, onServiceConnected runs
                // updateSeekBar.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with telephony, the same rule setRingtone applies.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addItemActions(menu, item, position);
            }
        }
    }

    /**
     * The cache and player entries (groups 11 to 19) whose handlers can act on the row: the
     * downloads for a file not yet cached, cancel while it downloads, delete once downloaded, and
     * play, resume, pause and stop by the state of the service's current track.
     */
    private void addItemActions(ContextMenu menu, AudioItem item, int position) {
        // Without a bound cache service the row is judged from CacheItem.empty(). Example for the
        // current, paused, downloaded track: resume (15), stop (17), reset position (18) and
        // delete (19) are added, but not play (14) or the download entries.
        CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        // isPlayingPlaylist must be true before audioService is used, so the two lines after it
        // are only evaluated with a bound service.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();

        if (item.isCacheable() && !item.source.isLive() && !cacheItem.downloaded
                && cacheItem.status != CacheItem.Status.DOWNLOADING) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing && !paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Resetting the position is offered for the active track or for any row whose cached
        // progress is above zero.
        if (audioService != null && (playing || paused || cacheItem.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 falls through to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Set the ringtone
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        // Set the notification sound
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        // Set the alarm sound
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        // Build a message indicating what we're listening to.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                // describeTrack returns an empty string only when the item has
                                // neither title nor URI; the message then names the app.
                                if (msg.length() == 0) {
                                    // Use the app's name in the message.
                                    msg = getString(R.string.listening_to,
                                            AppLabels.getAppLabel(this, appLabelId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 6:
                    // Get information about the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Remembers the item and shows the progress dialog. onPrepareDialog
                            // for that dialog starts the fetch for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case 11:
                    // Download a local file and play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                          && audioItem.isCacheable()
                          && !audioItem.source.isLive()) {
                            // When bound, the service is called directly. Otherwise an intent with
                            // AUTOPLAY true goes to it, and the cache receiver plays the track
                            // when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries that flag.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    // Download a local file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                          && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancel downloading a local file.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                    // Play and resume both go through playTrackAt, which sends the play action for
                    // the row's index.
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause the item if it is the one playing.
                    if (audioService != null
                     && playlist != null) {
                        // Pause acts only when the service holds this playlist and this row is its
                        // current track.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case 17:
                    // Stop the item if it is the one playing.
                    if (audioService != null
                     && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case 18:
                    // Set the play position to the beginning and reset the cached progress.
                    if (audioService != null
                     && playlist != null) {
                        // The rows are redrawn only when something was reset: the current track's
                        // position or, with a cache service, the row's cached progress.
                        boolean needsRefresh;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            needsRefresh = true;
                        }
                        else {
                            needsRefresh = false;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete a local file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent goes out,
     * so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.telbevex.Sridevi.Audio277536.PlaylistManager.action.SAVE",
                null,
                this,
                Audio277536_PlaylistManager.class);
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277536_playlist.json");
        Audio277536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setupList() {
        if (recyclerView != null) {
            // The adapter is created once, with the activity as its item, context-menu and owner
            // callbacks; later loads only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                // Create the adapter.
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio277536));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list index.
            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // Defaults to the top row when no index was saved.
                int pos = pref.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Check for auto-play
            if (resumePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist, so paused playback of this list is not restarted.
                if (audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * The preference comes first and falls back to OFF's name, so with a preferences object the
     * result is never null. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First try to get the presets.
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.RepeatMode.valueOf(
                    pref.getString(PREF_CURRENT_PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name())
            );
        }
        if (result == null) {
            // Next get it from the current playlist.
            if (this.playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                // No playlist; get it from the service, or use the default.
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode: the stored name under PLAYLIST_MODE, with SEQUENTIAL as the
     * default; an unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // First try to get the presets.
        SharedPreferences pref = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(
                    pref.getString(PREF_CURRENT_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (result == null) {
            // Next get it from the current playlist.
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            }
            else {
                // No playlist; get it from the service, or use the default.
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Helper for saving the list state. It's called from onPause().
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as for an empty list, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, index);
                    // Save the state of the playlist
                    if (playlist != null) {
                        // Besides the scroll index, the playback state name and current track
                        // index go into the same per-activity preferences.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Tells whether the user is currently listening to this activity's playlist.
     * @return True if the user is playing this playlist.
     */
    private boolean isPlayingPlaylist() {
        // Every check that the service is busy with this activity's list goes through here.
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, writing system settings needs a special grant, which
            // Settings.System.canWrite reports.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks if this device has a cellular phone (for ringtones).
     * @return true if the device has a cellular phone; otherwise false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // A device with no TelephonyManager service counts as having a phone.
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private boolean cachedFileExists(String uri) {
        // Also false without a cache service or with an empty URI; otherwise the path comes from
        // the cache service and is tested on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Needs the current-time view, because the blink may have left it invisible and it is made
        // visible again here.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar to zero and the label to 0:00, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping the current track if possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the newly loaded playlist to the player while keeping the track that is playing.
        // If the service's playlist already matches ours, only the playback state is copied. If it
        // is neither ours nor the same as the new one, the method returns and leaves the service
        // alone.
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.ensureLoaded();
                if (!savedPlaylist.matches(playlist)) {
                    if (!savedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Track the index of the "now playing" song after the update.
                    int itemIndex = savedPlaylist.getCurrentIndex();
                    // Example: the service plays "b.mp3" at index 2, and the reload inserts a
                    // track in front, so index 2 now holds "a.mp3". indexOf, or failing that
                    // indexOfUri, finds "b.mp3" at 3, and 3 becomes the new current index.
                    if (itemIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem resumeItem = audioService.getCurrentItem();
                        if (resumeItem != null) {
                            itemIndex = newPlaylist.indexOf(resumeItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(resumeItem.uri);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold, such as -1 when the track vanished,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Get the playback state from the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    //////////////
    // Receivers
    //////////////

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's playback does not change these controls.
            if (isPlayingPlaylist()) {
                if ("com.telbevex.Sridevi.broadcast.STATE_CHANGED".equals(action)) {
                    // Playback state has changed
                    String state = intent.getStringExtra("com.telbevex.Sridevi.extra.STATE");
                    // The state extra is an AudioService.PlaybackState name; a name it does not
                    // know throws from valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and a bar back at zero before audio
                        // starts.
                        case Preparing:
                            // Update the status
                            if (audioService != null) {
                                setTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // Reset the seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked when playback stops unless it already shows the
                            // no_track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Update the list icons
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.telbevex.Sridevi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Playback position has changed.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.telbevex.Sridevi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                }
                else if ("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.telbevex.Sridevi.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track message. While stopped, real text is blanked
                    // unless the status is no_track, in line with the Stopped case.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (
                           audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTitleText(text);
                }
                else if ("com.telbevex.Sridevi.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                }
                else if ("com.telbevex.Sridevi.broadcast.ERROR".equals(action)) {
                    // An error with a message replaces the title text; one without a message
                    // changes nothing.
                    String msg = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        // Set the status to the error.
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every event redraws the rows. This activity's loaded cache is brought up to date, a
         * download made with AUTOPLAY plays its track, and an error with a message is shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
            String message = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");

            // Only a LOADED broadcast naming this activity's cache file starts a new pass; other
            // activities' caches are ignored.
            if ("com.telbevex.Sridevi.AudioCache.broadcast.LOADED".equals(action)
                    && "Audio277536_cache.dat".equals(intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME"))) {
                startCacheTask();
            }
            else if (("com.telbevex.Sridevi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.telbevex.Sridevi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false)
                    && playlist != null && playlist.indexOfUri(uri) >= 0) {
                playTrackAt(playlist.indexOfUri(uri));
            }
            else if ("com.telbevex.Sridevi.AudioCache.broadcast.ERROR".equals(action) && message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; the null check keeps it from being
     * registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache state pass, in place of one still running. */
    private void startCacheTask() {
        // cancel(true) only marks the old task. Its loop stops at the next isCancelled check, and
        // its onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask();
        // The task reads the activity's fields from its worker thread, so the activity has to be
        // set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the success and the error broadcast are accepted and ignored.
            if ("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.telbevex.Sridevi.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: the service is updated only if it had none or held ours.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The saved shuffle and repeat choices override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio277536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, so the service keeps its now-playing track inside the new list
                    // before the list UI and indicators are rebuilt.
                    syncServicePlaylist(playlist);

                    setupList();
                    updateModeIndicators();

                    // A loaded playlist is saved again at once; the expand path skips this because
                    // its request asks the manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes when this playlist is loaded into a paused player.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download a new playlist.
                expandPlaylist();
            }
            else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio277536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop showing the activity indicator in the Options menu
                stopRefreshProgress();
            }
            else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error stops the refresh indicator. A status name it does
                    // not know throws from valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, since the settings screen reports nothing useful.
        // canWriteSettings is asked again, and on success the storage-permission step follows with
        // the pending type and row.
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the pending ringtone types. The pending fields are cleared after
        // any result, granted or not, and even for codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop any executing asynchronous task.
        if (trackInfoTask != null) {
            // A metadata task still running is cancelled so its result is not posted to a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status expands again, while a
        // SAVED one is reloaded if older than a day.
        if (playlistExpandable) {
            // Only expandable playlists reload on restart, and the content ad is reloaded with
            // them.
            AdBanner.reload();

            PlaylistStatus status = Audio277536_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Consider it old after one day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The scroll row and playback state are saved on every pause, so setupList can restore
        // them when the list is rebuilt.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference can change while the activity is away, so it is read again on
        // every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.telbevex.Sridevi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent asks for player type 0.
            intent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well, so downloads outlive this activity's binding.
        if (!cacheBound) {
            Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            // cacheBound records whether binding was requested; cacheService is filled in only
            // when onServiceConnected runs.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Builds the seven cache broadcast actions by appending each event name to the shared
            // prefix.
            for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "DELETED", "LOADED", "ERROR"}) {
                filter.addAction("com.telbevex.Sridevi.AudioCache.broadcast." + event);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevex.Sridevi.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevex.Sridevi.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevex.Sridevi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevex.Sridevi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the user interface based on the player service.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds from the player service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        // Everything onStart set up is undone here, so the next onStart binds and registers again.
        super.onStop();

        // Save the playlist, but only if there isn't already a save or expand operation going on.
        if (playlistExpandable && !Audio277536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service.
        if (bindRequested) {
            // Unbinds a pending or lost connection too, and allows the next onStart to bind again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up UI
        titleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears any deferred request to show it.
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info state
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastFailedStreamUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog; with no dialog the last stored offset is
        // saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefresh is true. Keeping it here also makes a
        // deferred progress request visible.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // Hide the refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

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
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or cancelling clears the flag, so a recreated
                            // activity does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling while a fetch runs stops the task and removes the
                                // dialog, so the next request builds it fresh and onPrepareDialog
                                // starts a new task.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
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
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View v = null;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title placeholder.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist here and album, year, stream and description below, shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoView.findViewById(R.id.artist_line);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.artist_line);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoView.findViewById(R.id.album_line);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.album_line);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoView.findViewById(R.id.year_line);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.year_line);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoView.findViewById(R.id.description_line);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to a zero height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.description_line);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start the track info task.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams fetch remote metadata only for a URI not equal to lastFailedStreamUri;
                // otherwise the plain item is shown with an empty result.
                if (item.source.isLive()) {
                    // Only download the stream metadata if the stream URI has not failed before.
                    if (isNewStreamUri(item.uri)) {
                        Audio277536ItemListener listener = new Audio277536ItemListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                }
                else {
                    Audio277536TrackInfoListener listener = new Audio277536TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        // Get metadata from an asset through its file descriptor.
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String assetsFolder = playlist.folder;
                            // A non-empty playlist folder becomes a prefix. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // empty-info runnable is posted in place of a task.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio277536EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                // A progress dialog with no pending item, as after a cancelled fetch, ends in an
                // error toast.
                uiHandler.post(new Audio277536ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            // Check the selected sub-item.
            SubMenu sm = menuItem.getSubMenu();
            if (sm != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                menuItem = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // Check the selected sub-item.
            SubMenu sm = menuItem.getSubMenu();
            if (sm != null) {
                int repeatModeId;
                switch (getRepeatMode()) {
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
                menuItem = sm.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Repeat items report false without a playlist, and shuffle items always report false, so
        // the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row only when this playlist is loaded in the service and
                // it is not stopped; otherwise a toast explains there is no current track.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.stop:
                // If a playlist is playing, stop it.
                if (audioService != null) {
                    // Stop is sent to the service whichever playlist it is playing.
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        Audio277536.this,
                        audioService.getClass()));
                }
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.refresh:
                saveListState();
                // Download a new list and redisplay it.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                // Share the current track, the selected track or the app's name.
                String msg = "";
                // With a track in the service, its title, unless it is the no_track text, and its
                // web link are used. Otherwise the playlist's current item is described; an empty
                // message falls back to the app's name.
                if (audioService != null
                 && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null
                     && title.length() > 0
                     && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                     && audioItem.hasWebLink()) {
                        // Append the link.
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    // Use the app's name in the message.
                    msg = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Swatch changed.
     *
     * @param swatch The swatch.
     * @param titleColor The title text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // A swatch of -1 leaves the control bar's background alone; the title color is always
        // passed on, and -1 there means the theme default.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277536_activity_title);
    }

    /**
     * Publishes a playlist skeleton, with the shared id and saved modes but no tracks, through the
     * manager's static slot. The EXPAND intent then carries the resource ids the manager builds
     * tracks from. Its PLAYLIST_EXPANDED or ERROR broadcast later stops the indicator started
     * here.
     */
    private void expandPlaylist() {
        // Download a new list and redisplay it.
        Intent intent = new Intent(
                "com.telbevex.Sridevi.Audio277536.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio277536_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio277536/playlist_762336_633959_277536";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio277536_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277536_track_files);

        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277536_track_titles);

        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277536_track_descriptions);

        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277536_track_types);

        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME",
                "Audio277536_playlist.json");

        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Show the activity indicator in the Options menu
        startRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist and starts it at the current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio277536.this,
                            audioService.getClass());
                    intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio277536.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio277536.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // With this playlist in the service, prev and next go to the player. Otherwise
                // they only move the local current index and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            Audio277536.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null,
                            Audio277536.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if  (viewId == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE, and the toast confirms
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if  (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; an unknown mode is
                // left unchanged.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the player and the cached files.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio277536 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item used;
                    // otherwise AudioItem.empty() stands in, so no row counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    result = false;

                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.isSameTrack(audioItem, currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Uncache items whose local file is gone or when caching is off.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued entries that can be cached and are
                                // not live start downloading; this does not set the changed flag.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as is otherwise.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only downloaded entries whose files are missing, or
                    // that exist while caching is off, are uncached.
                    int itemCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getCacheItem(uri).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                result = false;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object item) {
            // The Boolean from doInBackground is unboxed here. A cancelled pass, or one that
            // changed nothing, leaves the rows as they are.
            Boolean hasChanged = (Boolean) item;
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
