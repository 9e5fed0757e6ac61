/*
 * Background service that loads, expands and saves the shared current playlist in response to
 * LOAD, EXPAND and SAVE action intents, each handled in turn on IntentService's worker thread.
 * Each step's outcome is written as a PlaylistStatus name to private SharedPreferences, which the
 * static helpers read so other components can poll progress. Outcomes are also announced through
 * DEFAULT-category broadcasts carrying filename, playlist id or status extras. The loaded or
 * expanded playlist is kept in a static field. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, by flagging cancellation and cancelling the store and expander the worker uses.
 */
package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277533_PlaylistManager
extends IntentService
{
  /**
   * Shared with other code in the process; replaced by setCurrentPlaylist and by a successful load
   * or expansion, and read at the start of EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written from onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing here resets it, so it stays set for this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistStore playlistStore;
  /**
   * In-memory copy of the latest status; setStatus also persists it, and the error and not-loaded
   * broadcasts report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio277533_PlaylistManager()
  {
    super("Audio277533_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so callers can ask without binding to the service; gives UNKNOWN
   * when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.telbevex.Sridevi.Audio277533.PlaylistManager", Context.MODE_PRIVATE);
      if ((preferences != null) && (preferences.contains("STATUS"))) {
          // valueOf needs a PlaylistStatus name, and setStatus only ever stores name() values.
          playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // One error action serves loading, expanding and saving; the status extra tells receivers
    // which, for example CANCELLED_EXPANDING or ERROR_SAVING.
    intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
      return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
      PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus.equals(PlaylistStatus.LOADING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
      PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus.equals(PlaylistStatus.SAVING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
  }

  /**
   * Returns the playlist only when the header reads, is young enough and the body reads; every
   * other outcome returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      try {
          this.playlistStore = new Playlist.PlaylistStore();
          // The clock is read before the header so the age is measured from the moment the load
          // started.
          long currentTimeMillis = System.currentTimeMillis();
          this.playlistStore.readHeader(this, filename);
          if ((this.playlistStore.isCancelled()) || (this.playlistStore.isFailed())) {
              // A failed header is a loading error; a cancel is reported by the caller.
              setStatus(PlaylistStatus.ERROR_LOADING);
              return null;
          }
          long age = currentTimeMillis - this.playlistStore.timestamp;
          // A maxAgeMillis of 0 or less turns the age check off. Example: with the one-day default
          // of 86,400,000 ms, a header written 25 hours ago has age 90,000,000 and is STALE; a
          // timestamp in the future gives a negative age and is STALE too.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
              setStatus(PlaylistStatus.STALE);
              return null;
          }
          playlist = this.playlistStore.readPlaylist(this);

          setStatus(PlaylistStatus.FRESH);
      } catch (FileNotFoundException ffe) {
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
          ioe.printStackTrace();

          setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
  }

  /**
   * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
   * with an error broadcast; success returns early, so the lines below run only on failure.
   */
  private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
          setStatus(PlaylistStatus.SAVING);
          // A new store per save replaces the field, so onDestroy and onStartCommand act on this
          // write.
          this.playlistStore = new Playlist.PlaylistStore(playlist);
          try {
              this.playlistStore.write(this, filename);

              setStatus(PlaylistStatus.SAVED);
              Intent intent = new Intent();
              intent.setAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_SAVED");
              intent.addCategory("android.intent.category.DEFAULT");
              intent.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
              return;
          }
          catch (IOException ioe) {
              ioe.printStackTrace();
          }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
  }

  /**
   * Updates the field and the persisted copy together so in-process and cross-component readers
   * see the same status.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
      this.status = playlistStatus;
      SharedPreferences preferences = getSharedPreferences("com.telbevex.Sridevi.Audio277533.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
              editor.putString("STATUS", playlistStatus.name());
              // commit writes synchronously, so a status polled right after this call already sees
              // the new value.
              editor.commit();
          }
      }
  }

  @Override
  public void onCreate() {
      super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // On shutdown an active read or write is flagged as cancelled, except while the status is
    // SAVING, when the store is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isReading()) || (this.playlistStore.isWriting())))
    {
      this.playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
    }
    // An expansion that is starting or running is asked to stop when the service is destroyed.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarting()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          String action = intent.getAction();
          if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.LOAD".equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME");
              // The maximum age defaults to one day when the intent carries no extra.
              long maxAgeMillis = intent.getLongExtra("com.telbevex.Sridevi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
              if ((filename == null) || ("".equals(filename))) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              } else {
                  Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                  // Cancellation is checked before the result, so a load interrupted by CANCEL is
                  // reported as CANCELLED_LOADING and not as a missing playlist.
                  if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  } else if (loadedPlaylist == null) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                      // ERROR_LOADING, so receivers can tell why nothing loaded.
                      broadcast.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS", this.status.name());
                      broadcast.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(broadcast);
                  } else if (loadedPlaylist != null) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_LOADED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      // The shared playlist is replaced before the broadcast goes out, so
                      // receivers calling getCurrentPlaylist see the new one; the status stays
                      // FRESH.
                      currentPlaylist = loadedPlaylist;
                      broadcast.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(broadcast);
                  }
              }
          } else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              // Read once into a local so a later change to the shared field does not affect this
              // expansion.
              Playlist sourcePlaylist = currentPlaylist;
              if (sourcePlaylist != null) {
                  String playlistId = sourcePlaylist.id;
                  int filesResId = intent.getIntExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.telbevex.Sridevi.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.telbevex.Sridevi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.telbevex.Sridevi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding = false;
                  // An empty filename turns saving off even when the flag is set.
                  if ((!"".equals(filename)) && (intent.getBooleanExtra("com.telbevex.Sridevi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                      saveAfterExpanding = true;
                  }
                  Playlist expandedPlaylist = null;
                  if (this.cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, sourcePlaylist.id);
                      // Returns here: the result checks below would report ERROR_EXPANDING.
                      return;
                  } else if (sourcePlaylist != null) {
                      Resources resources = getResources();
                      if (resources != null) {
                          // The expander starts from the source's id and title, and the
                          // assignments below copy the source's remaining header fields into the
                          // expanded playlist.
                          this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                          if (this.playlistExpander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);

                              Playlist.PlaylistExpander expander = this.playlistExpander;
                              expander.author = sourcePlaylist.author;
                              expander.imageUrl = sourcePlaylist.imageUrl;
                              expander.description = sourcePlaylist.description;
                              expander.link = sourcePlaylist.link;
                              // The screen's load mode and class name carry over to the result.
                              expander.loadMode = sourcePlaylist.loadMode;
                              expander.activityClassName = sourcePlaylist.activityClassName;
                              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                          }
                      }
                  }
                  // A cancel takes priority over a null result, in the same order as LOAD.
                  if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (expandedPlaylist == null) {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (expandedPlaylist != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      // As with LOAD, the shared playlist is replaced before the broadcast so
                      // receivers see the expanded one.
                      currentPlaylist = expandedPlaylist;
                      broadcast.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                      sendBroadcast(broadcast);
                      // Saving runs after the EXPANDED broadcast on the same worker thread, moving
                      // the status on to SAVING and then SAVED or ERROR_SAVING.
                      if (saveAfterExpanding) {
                          savePlaylist(expandedPlaylist, filename);
                      }
                  }
              } else {
                  // With no current playlist there is nothing to expand, so the error broadcast
                  // carries neither filename nor id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }

          } else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.SAVE".equals(action)) {
              // Saves whatever the shared playlist is at this moment; a null one ends in
              // ERROR_SAVING.
              setStatus(PlaylistStatus.SAVING);
              savePlaylist(currentPlaylist, intent.getStringExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME"));
          } else if ("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.CANCEL".equals(action)) {
          }
      }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here rather than in onHandleIntent, which would see it only after the
    // current job on the single worker thread finished.
    if ((intent != null) && ("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf asks the service to stop, which leads to onDestroy and its own cancel checks.
      stopSelf();
    }
    // The intent is still passed on to IntentService, and onHandleIntent does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
