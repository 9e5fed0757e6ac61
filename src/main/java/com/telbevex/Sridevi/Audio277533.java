/*
 * Shows one audio playlist as a RecyclerView list with play, pause, seek, shuffle and repeat
 * controls. Playback is driven by action intents sent to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. The playlist is either built straight from resource arrays
 * or, when expandable, loaded or expanded by Audio277533_PlaylistManager, whose broadcasts install
 * the result in the playlist field that the adapter, services and menus share. Bindings and four
 * broadcast receivers are set up in onStart and released in onStop. Ringtone actions keep their
 * target in pendingType and pendingPosition across permission steps, and track details pass
 * through a progress dialog, a metadata task and an info dialog.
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
 * Receives row clicks and row context-menu requests from AudioListAdapter, which refreshList
 * constructs with this activity, and handles its own button clicks through onClick.
 */
public class Audio277533 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.PlaylistItemListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * Named preference file for the shuffle and repeat modes. The list scroll position goes
	 * instead to the activity's own file from getPreferences, so the two stores must not be mixed
	 * up.
	 */
	private final static String PREFS_NAME = "com.telbevex.Sridevi.AudioActivity";
	private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Key for the first fully visible row index, written by saveListPosition and read back by
	 * refreshList to restore the scroll.
	 */
	private final static String LIST_POS_PREF = "listIndex";
	/**
	 * Id given to each Playlist.Builder in this screen, both for the list built from resources and
	 * for the empty shell handed to the manager before expansion.
	 */
	private final static String PLAYLIST_ID = "Audio277533/playlist_762336_633959_277533";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. PROGRESS_DIALOG is shown first and its
	 * onPrepareDialog starts the metadata fetch; TRACK_INFO_DIALOG shows the fetched fields.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from CM_RINGTONE to CM_ALARM_TONE, which serve as permission request codes.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	
	private static boolean enabled = true;
	
	/**
	 * Shared helper used by isParentReachable to check theme support.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Lowercases the type name and appends a suffix, so "Audio" gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Background color of the music controls bar, set only when onToolbarSwatchReady receives a
	 * color other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setStatusText, kept even when the title view is missing so it can be
	 * saved under "StatusText" and compared with the no_track string on stop.
	 */
	private String statusText;
	/**
	 * -1 until onCreate asks AppLabels for it; used to fetch the app label for share text when no
	 * track text can be built.
	 */
	int appLabelId = -1;
	
	/**
	 * Context-menu action and row waiting for a permission or settings result; -1 in both means
	 * nothing is pending, and every cancel, deny or completion path resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;
	
	/**
	 * Sets a ringtone, notification or alarm sound for the row at position. It asks for external
	 * storage write permission first if needed. type is CM_RINGTONE, CM_NOTIFICATION_SOUND or
	 * CM_ALARM_TONE and doubles as the permission request code. The pending pair is held until a
	 * result or a dismissal clears it.
	 */
	private void requestStorageAndSet(
			int type,
			int position)
	{
		//
		// Remember the request until the permission result arrives.
		//
		
		pendingType = type;
		pendingPosition = position;
		
		// Storage permission is checked only after write settings are allowed, since
		// onContextItemSelected and onActivityResult reach this method only through
		// canWriteSettings.
		int permissionCheck = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the explanation dialog is shown first and the
			// actual request waits for its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(
						getString(
								R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									DialogInterface dialog,
									int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType, so
										// onRequestPermissionsResult can tell which tone type to
										// set, and pendingPosition still names the row.
										ActivityCompat.requestPermissions(
												Audio277533.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									// Cancel or any other button abandons the request, so a later
									// result cannot act on a stale row.
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(
									DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				// No rationale needed: ask directly, again using the type as the request code.
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission already held, so the menu id maps straight to a RingtoneManager type; for
			// example CM_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION. Any other value sets
			// nothing.
			switch (type)
			{
			case CM_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CM_NOTIFICATION_SOUND:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CM_ALARM_TONE:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			// bad argument -- ignore it
			}
			
			// Cleared here because no permission callback will follow a direct set.
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * When true, the first track is played as soon as both playlist and service are ready, checked
	 * in refreshList and onServiceConnected; each clears it after acting. onCreate starts it
	 * false.
	 */
	private boolean pendingLoad;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh menu item whose action view is expanded as a busy indicator; null before the menu
	 * exists or when the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the busy indicator is asked for before the menu exists, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean progressPending = false;
	/**
	 * Whether the track arrays need the playlist manager; it decides between load and direct build
	 * in onCreate and gates the manager calls in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu; true when the playlist is expandable, and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingState;
	
	/**
	 * List shown by the adapter and handed to the player. Manager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own instance when both describe the same list, so
	 * later index changes are shared.
	 */
	private Playlist playlist;
	
	/**
	 * A negative position is ignored; any other row is played through playTrack, which also makes
	 * it the playlist's current index.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0) {
			playTrack(position);
			String eventName = getEventName();
			String label = getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Every entry takes the row position as its item id and an action id as its group, which is
	 * how onContextItemSelected recovers both.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int position)
	{
		// An invalid index adds no entries, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(
						CM_TRACKINFO,
						position,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				// A valid index with no item still gets a generic header and the tone and share
				// entries, but no track info or item actions.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs both the feature flag and telephony as reported by
			// hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(
						CM_NOTIFICATION_SOUND,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(CM_ALARM_TONE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			
			// Cache and player entries need a real item because they read its uri, cacheability
			// and source.
			if (item != null)
			{
				addItemActions(menu, item, position);
			}
		}
	}
	
	/**
	 * The cache and player entries whose handlers can act on the row: the downloads for a file not
	 * yet cached, cancel while it downloads, delete once downloaded, and play, resume, pause and
	 * stop by the state of the service's current track.
	 */
	private void addItemActions(ContextMenu menu, AudioItem item, int position)
	{
		// With no cache service bound, CacheItem.empty() supplies the download flag, status and
		// progress read below.
		CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
		// current is true only for the row at the current index of the list the service is
		// playing, so playing and paused are false for every other row.
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
		boolean playing = current && audioService.isPlaying();
		boolean paused = current && audioService.isPaused();
		
		// Download entries appear only for a cacheable, non-live track that is neither cached nor
		// already downloading.
		if (item.isCacheable() && !item.source.isLive() && !cacheItem.downloaded
				&& cacheItem.status != CacheItem.Status.DOWNLOADING)
		{
			menu.add(CM_CACHE_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_play);
			menu.add(CM_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
		if (cacheItem.status == CacheItem.Status.DOWNLOADING)
		{
			menu.add(CM_CACHE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Play is offered for any row that is not the active one, and for the active row when it
		// is stopped.
		if (!playing && !paused)
		{
			menu.add(CM_PLAY, position, 0, R.string.audio_context_menu_play);
		}
		if (paused)
		{
			menu.add(CM_RESUME, position, 0, R.string.audio_context_menu_resume);
		}
		if (playing)
		{
			menu.add(CM_PAUSE, position, 0, R.string.audio_context_menu_pause);
		}
		if (playing || paused)
		{
			menu.add(CM_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		// Reset position needs a bound service and applies to the active row or to any row with
		// saved progress above zero.
		if (audioService != null && (playing || paused || cacheItem.progress > 0))
		{
			menu.add(CM_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
		}
		if (cacheItem.downloaded)
		{
			menu.add(CM_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
		}
	}
	
	// Context menu IDs
	private final static int CM_RINGTONE = 1;
	/**
	 * Group ids for context-menu entries; onContextItemSelected switches on them. Values 1 to 3
	 * also serve as permission request codes, so they must stay distinct from other codes handled
	 * in onRequestPermissionsResult.
	 */
	private final static int CM_NOTIFICATION_SOUND = 2;
	private final static int CM_ALARM_TONE = 3;
	private final static int CM_SHARE = 4;
	private final static int CM_TRACKINFO = 6;
	private final static int CM_CACHE_DOWNLOAD_PLAY = 11;
	private final static int CM_CACHE_DOWNLOAD = 12;
	private final static int CM_CACHE_CANCEL_DOWNLOAD = 13;
	private final static int CM_PLAY = 14;
	private final static int CM_RESUME = 15;
	private final static int CM_PAUSE = 16;
	private final static int CM_STOP = 17;
	private final static int CM_RESET_POSITION = 18;
	private final static int CM_CACHE_DELETE = 19;
	
	// Playlist mode
	
	private Playlist.RepeatMode currentRepeatMode()
	{
		// The stored name defaults to OFF, so repeat is null afterwards only when no preferences
		// object is returned; the playlist, service and OFF fallbacks cover just that case. A
		// stored name that is not a RepeatMode constant makes valueOf throw.
		Playlist.RepeatMode repeat = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			repeat = Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}
	
	/**
	 * Mirrors currentRepeatMode: the saved name wins, SEQUENTIAL is the default, and the playlist
	 * and service are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			shuffle
				= Playlist.ShuffleMode.valueOf(
					prefs.getString(
						PLAYLIST_MODE_PREF,
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}
	
	/**
	 * Called from onPause and before a refresh so the scroll position survives both. It also
	 * records the playback state name and current index under their own keys.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible the index falls back to 0, the top of the list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt(LIST_POS_PREF, index);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the value is on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the player service, keeping the service's current track and state where
	 * possible. If the service holds a list that matches neither the activity's list nor
	 * newPlaylist, it returns without changing the service.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				
				// When the service's list matches the activity's current list, the new list keeps
				// its own current index and only the playback state is copied over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					// If the service's index is unset or the new list holds another track there,
					// find the playing track in the new list. The lookup tries the item first,
					// then its uri. With no current item the index stays -1, and setCurrentIndex
					// is skipped.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSameTrack(
							newPlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// Only a valid index is applied; with -1 the new list keeps whatever current
					// index it already had.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new list takes the service's playback state so rows and controls reflect
				// what is really playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			// Each list handed to the service starts with a zero error count.
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Only the write-settings request is handled here; every result code, including this one,
	 * still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent resultData)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				// Both fields must still be set, since the dialog paths clear them when the user
				// backs out. On success the storage permission step runs next, and may set the
				// tone at once.
				if (pendingType != -1 && pendingPosition != -1)
				{
					requestStorageAndSet(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	/**
	 * One Toast is reused: each message is set on the same instance and shown again.
	 */
	private Toast toast = null;
	
	/**
	 * Null or empty messages show nothing and create no toast.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// Don't allocate the toast object until we know we'll need it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	////// Player                                                     /////
	///////////////////////////////////////////////////////////////////////
	
	private int accentColor = 0xdfffffff;
	/**
	 * Accent and indicator tint for the controls; these starting values hold until applyColors
	 * replaces them in onCreate and onToolbarSwatchReady.
	 */
	private int indicatorColor = 0xdfffffff;
	/**
	 * Set whenever bindService is called for the player; onStop uses it rather than serviceBound
	 * to decide whether to unbind, so a binding still connecting is released too.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Once connected, the service's list is reconciled with the activity's list, any pending first
	 * play starts, and the indicators are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			// The service instance comes from the reference held by the returned ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;
			updateSeekBar();
			
			// A paused player makes the current time label blink.
			if (audioService.getPlaybackState()
					== AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no list, or an empty one, is given this screen's list with
				// autoplay off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// For the same list the service's instance replaces the activity's, so current
					// index and state are shared, and the adapter is pointed at it.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoplay(false);
					
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play that waited for the service starts now, from the first track.
				if (pendingLoad)
				{
					playTrack(0);
					pendingLoad = false;
				}
			}
			// Indicators are read from preferences again, since the service may have supplied the
			// list.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService still holds its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Holds the result of bindService, so a failed bind leaves it false and onStart retries next
	 * time.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheStore;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;
			// Selects this screen's cache file, the same name the LOADED broadcast is matched
			// against, and then reconciles cache entries with the list.
			cacheService.switchCache("Audio277533_cache.dat");
			syncCache();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Blink phase: each blinker tick shows or hides the current time and flips it. The blinker
	 * starts on pause and is stopped, with the label forced visible, on prepare, play and stop.
	 */
	private boolean blinkOn = false;
	// Toggles the current time view on and off while paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Ticks do nothing before the time label has been looked up by setCurrentTime.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Looked up lazily, since the music controls are inflated from a stub in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this screen's list; for example isPlaying true with the service on another
	 * list shows play.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			playing = true;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	////// Ringtone                                                   /////
	///////////////////////////////////////////////////////////////////////
	
	private boolean ringtoneEnabled = true;
	/**
	 * Feature switches, all true here, that gate both the context-menu entries and their handlers.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the share entry stays in the options menu, pinned to the action bar.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Registered in onStart and unregistered in onStop; it listens for the two result actions of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telbevex.Sridevi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Turns a RingtoneManager type into the text used in failure toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String name = null;
		
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; below that the manifest permission is enough, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager tm
			= (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
	 * the item is not live and, for a ringtone, the device has telephony. Each failure shows a
	 * long toast; otherwise SetRingtoneService does the work and reports back by broadcast.
	 */
	private void setRingtone(
			int position,
			int type)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					// A live stream cannot become a tone, so the toast names the requested type
					// instead.
					if (item.source.isLive())
					{
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)),
								Toast.LENGTH_LONG)
							.show();
					}
					else if (
						!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.telbevex.Sridevi.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created with the activity, so posts run on the main thread; track-info results are posted
	 * through it to touch dialogs and views safely from task callbacks.
	 */
	private final Handler handler = new Handler();
	
	///////////////////////////////////////////////////////////////////////
	////// Track info                                                 //////
	///////////////////////////////////////////////////////////////////////
	
	boolean showingTrackInfo;
	
	/**
	 * Single view inflated in onCreateDialog and filled in onPrepareDialog each time the info
	 * dialog is shown.
	 */
	private View trackInfoView;
	
	/**
	 * Item whose details are being fetched; cleared when a fetch ends, fails or is cancelled. If
	 * it survives recreation, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared in isNewStreamUri to skip querying the same live stream again; volatile so a write
	 * from any thread is seen by the next check. It is saved across recreation.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * Text for the info dialog, set by showTrackInfo or the listener helpers and read in
	 * onPrepareDialog; all are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	// The track-info helpers (Audio277533EmptyTrackInfoRunnable, Audio277533TrackInfoListener) end
	// a fetch through these: task and pending item cleared, the new dialog scrolled to the top.
	void clearTrackInfoTask() { trackInfoTask = null; }
	void clearPendingTrackInfoItem() { gettingTrackInfoItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	
	///////////////////////////////////////////////////////////////////////
	////// Audio service                                              //////
	///////////////////////////////////////////////////////////////////////
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// list's progress never touches these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.telbevex.Sridevi.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName
					= intent.getStringExtra("com.telbevex.Sridevi.extra.STATE");
				
				// The state name is turned back into the enum; an unknown or missing name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
				// Preparing shows the new title, switches to pause, stops blinking and resets
				// progress to 0:00.
				case Preparing:
					if (audioService != null)
					{
						setStatusText(audioService.getTitle());
					}
					
					updateControls(true);
					
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					
					break;
				// Playing restarts the once-a-second progress updates through updateSeekBar.
				case Playing:
					updateSeekBar();
					updateControls(true);
					
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused swaps the button back to play and starts the blink.
				case Paused:
					updateControls(false);
					
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				// The seek bar may have been cleared in onStop, so it is looked up again before
				// reset.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					updateControls(false);
					
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Stop clears the status unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setStatusText("");
					}
					
					break;
				default:
					break;
				}
				
				// Every state change redraws the rows so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telbevex.Sridevi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the bar and label to the broadcast position, 0 when the extra is missing.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.telbevex.Sridevi.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text
					= intent.getStringExtra(
						"com.telbevex.Sridevi.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. Non-empty text arriving while the player is stopped
				// and the status is not no_track is replaced by "", keeping a stopped player's
				// title blank.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (
					audioService != null
						&& audioService.getPlaybackState()
							== AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				
				setStatusText(text);
			}
			else if ("com.telbevex.Sridevi.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.telbevex.Sridevi.broadcast.ERROR".equals(action))
			{
				String msg
					= intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
				
				// A null message leaves the status unchanged.
				if (msg != null)
				{
					setStatusText(msg);
				}
			}
		}
	}
	
	/**
	 * Redraws the rows on each cache event. This screen's loaded cache is synced, a download made
	 * with AUTOPLAY plays its track, and an error with a message is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();
			// Extras are read once for all branches; the uri matters only for the autoplay branch.
			String uri = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
			String message = intent.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE");
			
			// LOADED counts only for this screen's cache file; loads of other caches are ignored
			// apart from the redraw below.
			if ("com.telbevex.Sridevi.AudioCache.broadcast.LOADED".equals(action)
					&& "Audio277533_cache.dat".equals(intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME")))
			{
				syncCache();
			}
			else if (("com.telbevex.Sridevi.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.telbevex.Sridevi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false)
					&& playlist != null && playlist.indexOfUri(uri) >= 0)
			{
				// Plays the finished track only if the download was made with AUTOPLAY and the uri
				// is in this list.
				playTrack(playlist.indexOfUri(uri));
			}
			else if ("com.telbevex.Sridevi.AudioCache.broadcast.ERROR".equals(action) && message != null)
			{
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			
			// Every cache broadcast, handled or not, redraws the rows so their cache state stays
			// current.
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SyncCacheTask syncTask;
	
	/** Starts a cache sync pass, in place of one still running. */
	private void syncCache()
	{
		if (syncTask != null)
		{
			// cancel(true) also interrupts the old worker; its onPostExecute then skips the redraw
			// because isCancelled is true.
			syncTask.cancel(true);
		}
		
		syncTask = new SyncCacheTask();
		syncTask.activity = this;
		syncTask.execute();
	}
	
	/**
	 * Reconciles cache entries with the files on disk, the cache preferences and the player state,
	 * returning a Boolean that tells onPostExecute whether to redraw. doInBackground runs on a
	 * worker thread and reads the activity fields directly.
	 */
	final class SyncCacheTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; every field access in the task goes through it.
		 */
		Audio277533 activity;
		
		///////////////////////////////////////////////////////////////////////
		////// Synchronize cache task                                     /////
		///////////////////////////////////////////////////////////////////////
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean resync = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// keep is the caching preference and download the auto-download preference,
				// both from CachePreferences.
				boolean keep = CachePreferences.isCacheEnabled();
				boolean download = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// row counts as the current track.
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int count = activity.playlist.size();
					
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = AudioItem.isSameTrack(item, currentItem);
							
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								// The downloaded flag is dropped when caching is off or the file
								// has gone.
								if (cacheItem.downloaded && (!keep || !activity.cachedFileExists(uri)))
								{
									activity.cacheService.setItemDownloaded(uri, false);
									resync = true;
								}
								
								CacheItem.Status state = cacheItem.status;
								
								// With auto-download on, queued cacheable non-live entries start
								// downloading; this alone does not set resync.
								if (download && state == CacheItem.Status.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								}
								else if (
										(state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !currentTrack))
								{
									// A row still marked playing or streaming that is no longer
									// the current track is set to stopped.
									activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									resync = true;
								}
							}
							
							// Only the current track takes its status from the player: streaming
							// or playing while playing, paused while paused. A stopped player
							// leaves it alone.
							if (samePlaylist && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(
												uri,
												CacheItem.Status.STREAMING);
										resync = true;
									}
									else
									{
										activity.cacheService.setItemStatus(
												uri,
												CacheItem.Status.PLAYING);
										resync = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(
											uri,
											CacheItem.Status.PAUSED);
									resync = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// Check only for downloaded files that no longer exist.
					//
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.containsItem(uri))
							{
								if (activity.cacheService.getCacheItem(uri).downloaded
										&& (!keep || !activity.cachedFileExists(uri)))
								{
									activity.cacheService.setItemDownloaded(uri, false);
									resync = true;
								}
							}
						}
					}
				}
			}
			// Boxed to Boolean for onPostExecute; false when there is no playlist or no cache
			// service.
			return resync;
		}
		
		///////////////////////////////////////////////////////////////////////
		////// Task callbacks                                             /////
		///////////////////////////////////////////////////////////////////////
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean resync = (Boolean)result;
			
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && (resync) && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * False for no service, a null or empty uri, or a missing file at the path the cache service
	 * reports.
	 */
	private boolean cachedFileExists(String uri)
	{
		return cacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}
	
	// Manager
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's replies: loaded and expanded lists replace the playlist, a missing
		 * saved copy triggers expansion, and expansion errors stop the busy indicator.
		 */
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the service is bound and
				// either holds no list or holds the list being replaced.
				boolean serviceOnSameList
					= (audioService != null)
						&& ((audioService.getPlaylist() == null)
						||	audioService.getPlaylist().isSameAs(playlist));
				
				// Modes are read before replacement and forced onto the loaded list, so the user's
				// saved choice overrides what the file carried.
				Playlist.RepeatMode repeat = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				
				// The manager exposes its result through a static current playlist; when that is
				// null nothing changes.
				Playlist loadedPlaylist = Audio277533_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					// applyPlaylist may return without changing the service; the serviceOnSameList
					// step below still hands the list over in that case.
					applyPlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Saving also sets the manager's current playlist to this instance.
					savePlaylist();
					
					// Set AudioService's playlist if necessary and possible.
					
					if (serviceOnSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					updateSeekBar();
					
					// After the new list is shown, a paused player on it resumes the blink.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy was found, so the list is expanded from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, minus savePlaylist, since the expand intent asks the
				// manager to save after expanding; the busy indicator is then stopped.
				boolean serviceOnSameList
				= (audioService != null)
				&& ((audioService.getPlaylist() == null)
				||	audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeat = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				
				Playlist loadedPlaylist = Audio277533_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					
					// Set AudioService's playlist if necessary and possible.
					
					if (serviceOnSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName
					= intent.getStringExtra(
							"com.telbevex.Sridevi.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING acts, by
					// ending the busy indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The label is looked up lazily and may be absent while the controls are not inflated.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Makes index current, then asks the service to play it if both the row item and the service
	 * exist. Without them only the current index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		// The item is read through the adapter, so an adapter that is not yet set means nothing is
		// played.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		// The service is given this list with errors cleared and autoplay off before the play
		// intent arrives.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoplay(false);
			
			Intent intent
				= new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			
			// The service plays by index into the list just set.
			intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", index);
			
			startService(intent);
			// Clearing titleView makes the next updateSeekBar write the service's title into the
			// status line.
			titleView = null;
			
			// Without a connection the play intent doubles as the bind intent; with one, the seek
			// bar refresh starts progress polling.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * True when the service is bound and holds a list that isSameAs this screen's; most controls
	 * and broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Sets the mode on this list and on the service's list, updates the indicator, saves the
	 * choice and shows msg if any.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode newMode,
			String msg)
	{
		if (playlist != null)
		{
			// Shuffling happens only on the switch to SHUFFLE; SEQUENTIAL just records the mode.
			playlist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the one just
				// shuffled, so a list shared with the activity is not shuffled twice.
				boolean sameTracks
					= playlist != null && servicePlaylist.hasSameOrder(playlist);
				if (!sameTracks)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(newMode);
		
		// Saved in the named preference file that currentShuffleMode reads back.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, newMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	/**
	 * Dispatches by view id; views without a matching id do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Make sure the service has the current playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					
					Intent intent
						= new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					
					// Plays the list's current index, or 0 when there is no list; the player type
					// extra is 0.
					intent.putExtra(
						"com.telbevex.Sridevi.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					
					intent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop go to the service as action intents and need a bound service.
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getPauseAction(),
							null, // uri
							this, // context
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getStopAction(),
							null, // uri
							this, // context
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous is handled by the service; otherwise
				// only the local current index moves and the rows are redrawn, with nothing
				// played.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent
						= new Intent(
							audioService.getRewindAction(),
							null,
							this,
							audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent
						= new Intent(
							audioService.getSkipAction(),
							null,
							this,
							audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					// Same local fallback for next, advancing with MANUAL as the reason.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes and announces the new one.
				Playlist.ShuffleMode mode = currentShuffleMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode)
				{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the list, updates the indicator, saves it under
	 * REPEAT_MODE_PREF and shows msg if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, newMode.name());
				
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel, so it has to switch on which; back or outside
	 * dismissal goes to cancelListener instead.
	 */
	private void showChoiceDialog(
	        String msg,
	        DialogInterface.OnClickListener listener,
	        DialogInterface.OnCancelListener cancelListener)
	{
	    new AlertDialog.Builder(this)
	        .setMessage(msg)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			// OFF and any unknown mode use the plain icon in the indicator color; ONE_TRACK uses
			// its own icon and ALL_TRACKS the plain one, both in the accent color.
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolors and keeps whatever drawable is already set.
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setStatusText(String text)
	{
		// Stored before the view lookup so the text is kept even when the view is absent.
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	/**
	 * Refreshes the bar and time from the service and reposts itself every 1000 ms while playing;
	 * once playback stops it is not reposted.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					// -1 means no position; the bar is given -1 and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	private void updateSeekBar()
	{
		// The bar is looked up on each call, since onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this list; otherwise it is disabled
			// and left as is.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				// With a track loaded the bar's maximum is the track duration, so progress values
				// from the service and from broadcasts share its scale.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is written only after titleView has been cleared, as playTrack and
					// onStop do.
					if (titleView == null)
					{
						setStatusText(audioService.getTitle());
					}
					
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// Starts the once-a-second updater while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is installed on each call; only user drags seek, and only while
				// the service is on this list, though the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// Play or pause visibility follows the service's current playing state.
				updateControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds a track-less shell with this list's id and modes, publishes it as the manager's
	 * current playlist, and sends EXPAND with the resource array ids. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent
			= new Intent(
				"com.telbevex.Sridevi.Audio277533.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio277533_PlaylistManager.class);
		
		Playlist.Builder builder = new Playlist.Builder(this);
		
		builder.id = PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.activityClassName = getClass().getName();
		
		// No tracks are set on this builder; the track arrays travel in the intent as resource
		// ids.
		Audio277533_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio277533_track_files
		);
		
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio277533_track_titles
		);
		
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio277533_track_descriptions
		);
		
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio277533_track_types
		);
		
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.FILENAME",
				"Audio277533_playlist.json"
		);
		
		// Expanding also saves, which is why the EXPANDED handler does not call savePlaylist.
		expandIntent.putExtra(
				"com.telbevex.Sridevi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		
		startService(expandIntent);
		
		// The busy indicator runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to load the saved list file; the reply is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which leads to expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent
			= new Intent(
				"com.telbevex.Sridevi.Audio277533.PlaylistManager.action.LOAD",
				null,
				this,
				Audio277533_PlaylistManager.class);
		
		loadIntent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277533_playlist.json");
		// onCreate passes 0 while track info is involved and a day otherwise; onRestart passes a
		// day.
		loadIntent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent
			= new Intent(
				"com.telbevex.Sridevi.Audio277533.PlaylistManager.action.SAVE",
				null,
				this,
				Audio277533_PlaylistManager.class);
		
		saveIntent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", "Audio277533_playlist.json");
		
        // The manager saves its current playlist, so it is pointed at this screen's list just
        // before the save intent goes out.
        Audio277533_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Creates the adapter on first use or swaps in the current list, restores the saved scroll
	 * row, and plays a pending first track when allowed.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
						new AudioListAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio277533));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// The saved first-visible row from saveListPosition, 0 when none is stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				int index = prefs.getInt(LIST_POS_PREF, 0);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}
			
			if (pendingLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Read as stopped OR (paused AND another list): a stopped player, or one paused on
				// a different list, starts track 0, while one paused on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				
				pendingLoad = false;
			}
		}
	}
	
	/**
	 * Before the menu exists, refreshItem is null and the request is deferred through
	 * progressPending to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Also cancels any deferred start, even when the menu does not exist yet.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		progressPending = false;
	}
	
	/**
	 * Example: title "Song", artist "A", album "L", year "1999" gives "Song (A, L, 1999)". Album
	 * and year alone give "Song (L, 1999)". A stream adds its uri after a space. With no title the
	 * uri alone is used, without parentheses. The result is wrapped in the listening_to string; an empty
	 * one stays empty, so callers share the app label instead.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackName = "";
		
		if (item != null)
		{
			String artist = null;
			String album = null;
			String year = null;
			
			trackName = item.title;
			
			if (trackName != null && trackName.length() > 0)
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					trackName += " (";
					
					if (hasArtist)
					{
						trackName += artist;
						
						if (hasAlbum)
						{
							trackName += ", ";
							trackName += album;
						}
						
						if (hasYear)
						{
							trackName += ", ";
							trackName += year;
						}
					}
					else if (hasAlbum)
					{
						trackName += album;
						
						if (hasYear)
						{
							trackName += ", ";
							trackName += year;
						}
					}
					else if (hasYear)
					{
						trackName += year;
					}
					
					trackName += ")";
				}
				
				if (item.hasWebLink())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}
					
					trackName += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				trackName = item.uri;
			}
			else
			{
				trackName = "";
			}
		}
		
		// Example: a track built into "Song (A, L, 1999)" becomes the listening_to string
		// formatted with that text, while an empty result stays "".
		return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
	}
	
	private void applyColors(int newColor)
	{
		// -1 asks for the toolbar theme's primary text color; without a toolbar theme the accent
		// keeps its previous value.
		if (newColor == -1)
		{
			int toolbarThemeAttr = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeAttr != 0)
			{
				accentColor = ThemeResolver.getPrimaryTextColor(
						ThemeResolver.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
		{
			accentColor = newColor;
		}
		
		// The indicator color starts as the accent and, when a toolbar theme exists, becomes its
		// secondary text color computed from the accent.
		indicatorColor = accentColor;
		int toolbarThemeAttr = ThemeResolver.getThemeResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeAttr != 0)
		{
			indicatorColor = ThemeResolver.getSecondaryTextColor(
					ThemeResolver.getThemedContext(this, toolbarThemeAttr),
					accentColor);
		}
		
		// Apply accent color to buttons and track title

		ImageView playView = (ImageView)findViewById(R.id.play);
		
		// Buttons, title and time labels take the accent; the shuffle and repeat indicators take
		// the indicator color.
		if (playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		
		TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
		if (currentTimeLabel != null)
		{
			currentTimeLabel.setTextColor(accentColor);
		}
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeLabel != null)
		{
			totalTimeLabel.setTextColor(accentColor);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * The background changes only for a real color. The accent always comes from titleColor,
	 * where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int titleColor)
	{
		if (newColor != -1)
		{
			toolbarColor = newColor;
			
			// The controls bar is found by id after its stub has been inflated in onCreate.
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(titleColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio277533_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Class names of this screen's parents come from a string array resource.
	 */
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
		// The parent is reachable only when the helper reports support for the "material" theme.
		return activityHelper.supportsTheme(this, "material");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass sets the layout through setContentView(), so the views looked up below
		// exist by now.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio277533_activity_title);
		
        // The music controls are inflated from a stub; when inflation returns null the stub is
        // hidden.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (mcStub != null)
        {
            mcStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file.
            mcStub.setInflatedId(View.NO_ID);
            
            if (mcStub.inflate() == null)
            {
                mcStub.setVisibility(View.GONE);
            }
        }
		
        // Each control that exists gets this activity as its click listener; missing ones are
        // skipped.
        if (playButton == null)
		{
        	playButton = (ImageButton)findViewById(R.id.play);
		}
        
        if (playButton != null)
		{
            playButton.setOnClickListener(this);
		}
		
        if (pauseButton == null)
		{
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		///////////////////////////////////////////////////////////////////////
		////// List view                                                  //////
		///////////////////////////////////////////////////////////////////////
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, so layout passes can skip measuring it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		///////////////////////////////////////////////////////////////////////
		////// Initialize playlist and GUI                                /////
		///////////////////////////////////////////////////////////////////////
		
		if (appLabelId == -1)
		{
		    // Looked up once and kept for share text.
		    appLabelId = AppLabels.getAppLabelId(this);
		}
		
		///////////////////////////////////////////////////////////////////////
		////// Configuration changes                                      /////
		///////////////////////////////////////////////////////////////////////
		
		boolean showTrackInfo = false;
		
		// Restores track-info, status and menu state saved in onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo
				= savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Restored from its saved key so a failed stream is not queried again after
			// recreation.
			lastFailedStreamUri
				= savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem
				= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A fetch interrupted by recreation is not restarted here; it only makes the playlist
			// load with a max age of 0.
			if (gettingTrackInfoItem != null)
			{
				showTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			
			trackInfoShoutcast
				= savedInstanceState.getString("TrackInfoShoutcast");
			
			trackInfoDescription
				= savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY
				= savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText
				= savedInstanceState.getString("StatusText");
			
			// The saved status is written back to the title view at once.
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			progressPending
				= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			refreshNeeded
				= savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable
				= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// No first-track autoplay is requested from onCreate.
		pendingLoad = false;
		
		// When the manager is idle, an expandable list is loaded and arrives later by broadcast,
		// while a plain list is built from the resource arrays and shown at once.
		if (!Audio277533_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable
				= Playlist.isExpandable(
						this,
						R.array.Audio277533_track_types,
						R.array.Audio277533_track_files);
			
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 0 while track info is showing or pending, otherwise a saved copy up to a day
				// old.
				long maxAge = showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable lists are built entirely from the four resource arrays.
				Playlist.Builder builder = new Playlist.Builder(this);
				
				builder.id = PLAYLIST_ID;
				
				builder.setTracks(
						this,
						R.array.Audio277533_track_files,
						R.array.Audio277533_track_titles,
						R.array.Audio277533_track_descriptions,
						R.array.Audio277533_track_types);
				
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.activityClassName = getClass().getName();
				
				playlist = builder.build();
				
				refreshList();
			}
		}
		else
		{
			// The manager is busy and its result will arrive by broadcast; on a fresh start the
			// expandable flag is recomputed so the refresh entry appears.
			if (savedInstanceState == null)
			{
				playlistExpandable
					= Playlist.isExpandable(
						this,
						R.array.Audio277533_track_types,
						R.array.Audio277533_track_files);
				
				// Freshly started - force refresh
				refreshNeeded = playlistExpandable;
			}
			
			// An expansion already running shows the busy indicator, deferred if the menu is not
			// built yet.
			if (Audio277533_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The ad banner is placed in the content ad container.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBanner.show(this, adContainer);
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			// A null display leaves rotation at -1.
			rotation = display.getRotation();
		}
		
		// -1 takes the accent from the toolbar theme until a swatch arrives.
		applyColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// The share entry is pinned to the action bar with its icon, or removed when sharing is
		// off.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh entry is kept only for expandable lists; a busy indicator deferred before
		// the menu existed starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Without a refresh entry refreshItem is null, so the animation methods leave the menu
			// alone.
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			
			if (subMenu != null)
			{
				// Checks the submenu entry matching the saved shuffle mode: SEQUENTIAL checks off,
				// anything else checks on.
				MenuItem checkedItem
					= subMenu.findItem(
						currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			
			if (subMenu != null)
			{
				int checkedId;
				
				// Repeat submenu: unknown modes check the off entry.
				switch (currentRepeatMode())
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem checkedItem = subMenu.findItem(checkedId);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * True for a non-null value that differs from lastFailedStreamUri. A live stream whose uri equals
	 * it is not queried again.
	 */
	private boolean isNewStreamUri(String uri)
	{
		return uri != null && !uri.equals(lastFailedStreamUri);
	}
	
	///////////////////////////////////////////////////////////////////////
	////// Playlist manager                                           //////
	///////////////////////////////////////////////////////////////////////
	
	private PlaylistManagerReceiver playlistReceiver;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			
			// The view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
			// read it later.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(
									DialogInterface dialog,
									int whichButton)
							{
								// OK and cancel both clear showingTrackInfo, so a recreated
								// activity does not bring the dialog back.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch, forgets the item and removes the dialog so the
					// next showDialog builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						removeDialog(PROGRESS_DIALOG);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG)
		{
			// Fields are filled only while showingTrackInfo is set, as showTrackInfo sets it
			// before showing.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;
				View heading, line;
				
				// An empty title shows the track_has_no_title text instead.
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Each optional section below, namely artist, album, year, stream status and
				// description, shows its heading, divider and text only when its field is
				// non-empty, and hides all three otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// Restore saved position
						
						final ScrollView scrollView
							= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll offset is reapplied after layout, since scrolling before
							// the content is measured would have no effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			// Each time PROGRESS_DIALOG is shown this picks and starts the fetch that suits the
			// item.
			final AudioItem item = gettingTrackInfoItem;
			
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A live stream is queried remotely unless its uri equals the last failed one,
					// which goes straight to an empty result.
					if (isNewStreamUri(item.uri))
					{
						Audio277533ItemListener listener
	                		= new Audio277533ItemListener(Audio277533.this, item);
						
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
						
						// Stored before execute so the progress dialog's cancel can stop it.
						trackInfoTask = metadataTask;
						
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ItemResult.empty());
					}
				}
				else
				{
					Audio277533TrackInfoListener listener
						= new Audio277533TrackInfoListener(Audio277533.this, item);
					
					// Non-live assets are read through a file descriptor, other non-live items by
					// their uri.
					if (item.isAsset())
					{
						AssetMetadataTask metadataTask
						 	= new AssetMetadataTask(listener);
						 
						trackInfoTask = metadataTask;

						try
						{
							String assetName = item.uri;
							String dir = playlist.folder;

							// The playlist folder, when set, prefixes the asset name; folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							if (dir != null && !"".equals(dir))
							{
								assetName = dir + "/" + assetName;
							}

							metadataTask.execute(
								new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the fetch is abandoned and an empty
							// info dialog is posted instead.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(
									new Audio277533EmptyTrackInfoRunnable(Audio277533.this, item));
							}
						}
					}
					else
					{
						LocalMetadataTask metadataTask = new LocalMetadataTask(listener);

						trackInfoTask = metadataTask;

						metadataTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Shown without an item to fetch, the dialog posts an error toast.
				if (handler != null)
				{
					handler.post(
						new Audio277533ErrorToast(Audio277533.this));
				}
			}
		}
	}
	
	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		
        // A fetch still running is cancelled so its result does not arrive after the activity is
        // gone.
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
		// Drops the service reference so nothing here uses it after destruction.
		audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        	case R.id.goto_current_track:
        		// Scrolls to the current track only while the service plays this list and is not
        		// stopped; otherwise a toast says there is none.
        		if (isPlayingCurrentPlaylist() && !audioService.isStopped())
        		{
        			layoutManager.scrollToPosition(playlist.getCurrentIndex());
        		}
        		else
        		{
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		}
        		return true;
        	
        	// The shuffle entries break out of the switch, so the superclass still sees them and
        	// supplies the return value.
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;

            case R.id.repeat_mode_single:
            	// Repeat entries act only when a playlist exists; otherwise they fall through to
            	// the superclass.
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		return true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		return true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		return true;
            	}
            	break;
            case R.id.share:
            	{
            		String message = "";
            		
					// Share text prefers the service's title, skipped when it is the no_track
					// text, followed by the current item's uri when it has a web link.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getTitle();
                    
						if (title != null
								&& title.length() > 0
								&& !title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
						
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null && currentItem.hasWebLink())
	            		{
	            			if (message.length() > 0)
	            			{
	            				message += " ";
	            			}
		            		
	            			message += currentItem.uri;
	            		}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Without a loaded track, the playlist's current item is described by
						// buildNowPlayingText.
						message
							= buildNowPlayingText(
								playlist.getCurrentItem());
					}
					
					String label = "";
					
                    // Any empty message falls back to listening_to with the app label.
                    if (message.length() == 0)
                    {
                    	label = AppLabels.getAppLabel(this, appLabelId);
                    	message = getString(R.string.listening_to, label);
                    }
            		// Plain-text send lets the user pick any app that accepts shared text.
            		Intent intent = new Intent(Intent.ACTION_SEND);
            		intent.setType("text/plain");
            		intent.putExtra(Intent.EXTRA_TEXT, message);
            		
            		startActivity(intent);
            	}
            	return true;
        	
        	case R.id.stop:
        		if (audioService != null)
        		{
        			startService(
        				new Intent(
        					audioService.getStopAction(),
        					null, // uri
        					this, // context
        					audioService.getClass()));
        		}
        		return true;
        	case R.id.refresh:
        		{
        			// The scroll position is saved first so refreshList can restore it once the
        			// expanded list arrives.
        			saveListPosition();
        			expandPlaylist();
        			
        			String eventName = getEventName();
        			String label = getActivityTitleForAnalytics();
        		}
        		return true;
        	default:
        		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position, as set in onCreateItemContextMenu, and the group id is
		// the action; -1 means the item did not come from those menus.
		int position = menuItem.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		switch (menuItem.getGroupId())
		{
		// Each tone type goes straight to the storage step when write settings are allowed;
		// otherwise the settings screen comes first and onActivityResult resumes the request.
		case CM_RINGTONE:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestStorageAndSet(CM_RINGTONE, position);
				}
				else
				{
					requestWriteSettings(CM_RINGTONE, position);
				}
			}
			break;
		case CM_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestStorageAndSet(CM_NOTIFICATION_SOUND, position);
				}
				else
				{
					requestWriteSettings(CM_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case CM_ALARM_TONE:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestStorageAndSet(CM_ALARM_TONE, position);
				}
				else
				{
					requestWriteSettings(CM_ALARM_TONE, position);
				}
			}
			break;
		case CM_SHARE:
			if (shareEnabled)
			{
				Intent intent = null;
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					
					if (item != null)
					{
						String message = buildNowPlayingText(item);
						
						// buildNowPlayingText returns "" for an item with neither title nor uri;
						// the app label is shared then.
						if (message.length() == 0)
						{
							message = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		case CM_TRACKINFO:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null)
				{
					// The item is stored before showing the progress dialog because its
					// onPrepareDialog starts the fetch from this field.
					gettingTrackInfoItem = item;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		case CM_CACHE_DOWNLOAD_PLAY:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null && item.isCacheable() && !item.source.isLive())
				{
					if (cacheService != null)
					{
						// Download-and-play differs from plain download only in the last argument,
						// or in the AUTOPLAY extra when the service is not bound; the DOWNLOADED
						// or ALREADY_IN_CACHE broadcast then plays the track.
						cacheService.downloadItem(item.uri, false, true);
					}
					else
					{
						// Without a binding, the cache service is started with an action intent
						// carrying the uri.
						Intent intent
							= new Intent(
								"com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						
						intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", item.uri);
						intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", true);
						
						startService(intent);
					}
					
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			break;
		case CM_CACHE_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null && item.isCacheable() && !item.source.isLive())
				{
					if (cacheService != null)
					{
						cacheService.downloadItem(item.uri, false, false);
					}
					else
					{
						Intent intent
							= new Intent(
								"com.telbevex.Sridevi.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						
						intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", item.uri);
						intent.putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false);
						
						startService(intent);
					}
				}
			}
			break;
		// Cancel needs the bound cache service; without it the entry does nothing.
		case CM_CACHE_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null)
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null)
				{
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case CM_PLAY:
			{
				// Play and resume both go through playTrack, which sends a play intent for the
				// row.
				playTrack(position);
				
				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
			}
			break;
		case CM_RESUME:
			{
				playTrack(position);
				
				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
			}
			break;
		case CM_PAUSE:
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
			{
				audioService.errorCount = 0;
				audioService.setAutoplay(false);
				
				startService(
					new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
			break;
		case CM_STOP:
			if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
			{
				audioService.errorCount = 0;
				audioService.setAutoplay(false);
				
				startService(
					new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			break;
		case CM_RESET_POSITION:
			if (audioService != null && playlist != null)
			{
				boolean changed;
				
				// For the active row the player seeks to 0 and the saved progress is cleared; for
				// any other row only the saved progress is cleared, and that needs the cache
				// service.
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setAutoplay(false);
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				else
				{
					changed = false;
				}
				
				// Rows are redrawn only when a position was actually reset.
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CM_CACHE_DELETE:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null)
				{
					// Delete goes through the bound cache service or, when unbound, a DELETE
					// action intent.
					if (cacheService != null)
					{
						cacheService.deleteItem(item.uri);
					}
					else
					{
						Intent intent
							= new Intent(
								"com.telbevex.Sridevi.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						
						intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", item.uri);
						
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
    
	void showTrackInfo(
			final AudioItem item,
			final ItemResult result)
	{
		// Cleared at once so a new fetch may start; the dialog work is posted to the main thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
						
						// A null result, or the very ItemResult.empty() instance, shows only the
						// item's title, with empty stream status.
						if (result == null || result == ItemResult.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							// The song title, when present, goes below the item title after a
							// blank line.
							String newLine = System.getProperty("line.separator");
							
							if (result.getSongTitle().length() > 0)
							{
								trackInfoTitle
									= item.title
									+ newLine
									+ newLine
									+ result.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							
							// Stream status: online when status is non-zero, then current and
							// unique listeners, peak, maximum and bitrate, one per line.
							trackInfoShoutcast
								= (result.status != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
								+ newLine
								+ getString(
									R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners)
								+ newLine
								+ getString(
									R.string.metadata_peak_listeners,
									result.peakListeners)
								+ newLine
								+ getString(
									R.string.metadata_max_listeners,
									result.maxListeners)
								+ newLine
								+ getString(
									R.string.metadata_bitrate,
									result.bitrate);
		  				}
						
						// Artist, album and year are cleared, hiding their sections; the
						// description comes from the item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						
						trackInfoScrollY = 0;
						
						// The flag is set before showDialog so onPrepareDialog fills the fields.
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
	        	});
		}
	}

	private void requestWriteSettings(
			final int type,
			final int position)
	{
		//
		// Remember the request until the settings screen returns.
		//
		
		pendingType = type;
		pendingPosition = position;
		
		// The dialog's OK opens the system screen; cancel, other buttons or dismissal drop the
		// pending request.
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog,
							int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent
								= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Points the settings screen at this app's own package; the answer
							// comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
							intent.setData(
									Uri.parse(
											"package:com.telbevex.Sridevi"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
							DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		
		// The request code is the type that requestStorageAndSet passed in. The target row comes
		// from pendingPosition, not from the result. Any other code goes to the superclass.
		switch (requestCode)
		{
			case CM_RINGTONE:

				// A tone is set only when the first result is granted; an empty result array, as
				// for an interrupted request, or a denial does nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CM_NOTIFICATION_SOUND:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CM_ALARM_TONE:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
				
		// The pending pair is cleared after every code, including those passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row so refreshList can restore it when the screen returns.
		saveListPosition();
		// Cleared here; only onRetainCustomNonConfigurationInstance sets it.
		retainingState = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists reload the ad and recheck the manager on return.
		if (playlistExpandable)
		{
			AdBanner.reload();
			
			// An EXPANDED status expands again; SAVED loads a saved copy up to a day old. Any
			// other status leaves the list as it is.
			PlaylistStatus status = Audio277533_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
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
		// Marks a configuration-change restart.
		retainingState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending fetch item is saved only when present; onCreate reads its absence as null.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise the last stored value is written under the same key a few lines below.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Menu and playlist flags travel with the instance so a recreated screen rebuilds the same
		// refresh state.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The player binding is made once and not repeated while a bind is outstanding; the START
		// intent carries player type 0.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			Intent intent
				= new Intent(
					"com.telbevex.Sridevi.audio.action.START",
					null,
					this,
					AudioService.class);
			
			intent.putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well, so downloads outlive this screen's binding.
		if (!cacheBound)
		{
			Intent intent = new Intent("com.telbevex.Sridevi.AudioCache.action.START", null, this, AudioCacheService.class);
			
			startService(intent);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds; the bind result goes into cacheBound.
			cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			
			// Seven cache events are listened for, all under the same action prefix.
			for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
					"DELETED", "LOADED", "ERROR"})
			{
				filter.addAction("com.telbevex.Sridevi.AudioCache.broadcast." + event);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		
		// Each receiver is registered only when not already held; onStop unregisters it and clears
		// the field.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.broadcast.STATE_CHANGED");
			filter.addAction("com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telbevex.Sridevi.broadcast.POSITION_CHANGED");
			filter.addAction("com.telbevex.Sridevi.broadcast.TRACK_CHANGED");
			filter.addAction("com.telbevex.Sridevi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telbevex.Sridevi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Brings the bar in line with the player; when the service is not bound yet,
		// onServiceConnected does it again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio277533_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Any cache sync in progress is cancelled and forgotten.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// A pending or lost connection is unbound too.
		if (bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unbinds only when the bind succeeded, then clears the flag so onStart binds again.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Every receiver registered in onStart is released, so no broadcast reaches a stopped
		// screen.
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so setStatusText and updateSeekBar look them up again after
		// a restart.
		titleView = null;
		seekBar = null;
		// Also cancels a deferred busy indicator.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}
