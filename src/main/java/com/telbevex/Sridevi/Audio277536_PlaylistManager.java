/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus in the status field
 * and, through setStatus, in a private preferences file, so the static helpers such as
 * isLoadingOrExpanding can answer from any ContextWrapper without a reference to the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist. EXPAND ends in
 * ERROR_EXPANDING unless a playlist is already current, and SAVE writes whatever is current. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running store or
 * expander through the shared volatile fields.
 */
package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.telbevex.Sridevi.Playlist.PlaylistExpander;
import com.telbevex.Sridevi.Playlist.PlaylistStore;
import com.telbevex.Sridevi.Playlist.PlaylistStore.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous "load", "expand" and "save" tasks in
 * a service on a separate handler thread.
 */
public class Audio277536_PlaylistManager extends IntentService {
        /**
         * Static, so it outlives any one service instance and is shared with callers through
         * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only when they
         * succeed and were not cancelled.
         */
        private static Playlist currentPlaylist;
        /**
         * Store of the latest load or save; volatile because onStartCommand and onDestroy read it
         * on the main thread to cancel work running on the worker thread.
         */
        private volatile PlaylistStore store;
        /**
         * Expander of the latest EXPAND request, kept so that a CANCEL intent or onDestroy can
         * stop it while it runs.
         */
        private volatile PlaylistExpander expander;
        /**
         * Set by a CANCEL intent and kept for the rest of this service object's life, so later
         * LOAD and EXPAND requests in the same instance also end as cancelled.
         */
        private volatile boolean cancelled;
        /**
         * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it
         * for their STATUS extra, and onDestroy reads it to spare a save.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Returns the playlist last set by LOAD, EXPAND or setCurrentPlaylist, or null if none has
         * been set.
         */
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }
        
        /**
         * Reads the header first, and the body only when the playlist is young enough. Sets FRESH,
         * STALE, NOT_FOUND or ERROR_LOADING. If the header read ends cancelled or failed without
         * an exception, it returns null with ERROR_LOADING.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist result = null;
                store = new PlaylistStore();
                if (store != null) {
                        try {
                                // Taken before the header read, so the time spent reading does not
                                // count toward the playlist's age.
                                long startTime = System.currentTimeMillis();
                                store.readHeader(this, filename);                                
                                if (!(store.isCancelled() || store.isFailed())) {
                                        // The age is in the same milliseconds as
                                        // System.currentTimeMillis and is measured against the
                                        // timestamp that the header read stored.
                                        long age = startTime - store.timestamp;
                                        // A maxAgeMillis of zero or less accepts any age;
                                        // otherwise the age must lie in 0..maxAgeMillis, so a
                                        // timestamp later than startTime counts as STALE. With the
                                        // LOAD default of 86,400,000, a header two hours old gives
                                        // an age of 7,200,000 and the body is read; one 25 hours
                                        // old gives 90,000,000 and result stays null.
                                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                                                // Only this branch reads the body, so a stale
                                                // playlist costs just the header read.
                                                result = store.readPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                        }
                                        else {
                                                // result stays null, so the caller broadcasts
                                                // PLAYLIST_NOT_LOADED carrying STALE.
                                                setStatus(PlaylistStatus.STALE);
                                        }                                        
                                }
                                else {
                                        // A cancel is reported by the caller.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                        }
                        catch (FileNotFoundException fileNotFound) {
                                // This handler must stay above the IOException one:
                                // FileNotFoundException is a subclass, and Java rejects a catch
                                // that an earlier catch already covers.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                                // Any other failure from the header or body read leaves result
                                // null, because the assignment from readPlaylist never happens.
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                // Non-null only from the FRESH branch; the status set above tells the caller why
                // it is null otherwise.
                return result;
        }

        /**
         * Returns UNKNOWN until setStatus has written to this preferences file.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
                PlaylistStatus result = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                "com.telbevex.Sridevi.Audio277536.PlaylistManager", Context.MODE_PRIVATE);
                if ((prefs != null) && prefs.contains("STATUS")) {
                        // The stored text goes through PlaylistStatus.valueOf, so it must be an
                        // enum constant name; setStatus keeps this by writing status.name().
                        result = PlaylistStatus.valueOf(prefs.getString(
                                        "STATUS", PlaylistStatus.UNKNOWN.name()));
                }    
                return result;
        }
        
        /**
         * Lets other code install a playlist for a later EXPAND or SAVE without going through
         * LOAD.
         */
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }
        
        /**
         * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED with the
         * filename. A null playlist, a null or empty filename, or an IOException ends in
         * ERROR_SAVING and an ERROR broadcast.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                if ((playlist != null) && (filename != null) && !("".equals(filename))) {
                        // SAVING is set before store is replaced, so onDestroy sees it and does
                        // not flag this write.
                        setStatus(PlaylistStatus.SAVING);
                        store = new PlaylistStore(playlist);
                        try {
                                store.write(this, filename);
                                setStatus(PlaylistStatus.SAVED);
                                Intent saved = new Intent();
                                saved.setAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_SAVED");
                                saved.addCategory(Intent.CATEGORY_DEFAULT);
                                saved.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(saved);
                                // Returning here skips the shared failure tail below.
                                return;
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                // Reached on invalid input or after a failed write; setStatus has to come first
                // because broadcastError copies the status field.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
        /**
         * Save the status and update the value in shared prefs
         * 
         * @param status the new status
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                SharedPreferences prefs = getSharedPreferences(
                                "com.telbevex.Sridevi.Audio277536.PlaylistManager", Context.MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putString("STATUS", status.name());                                
                                // commit writes to disk before it returns, unlike apply, so the
                                // preferences file holds this status before the next step runs.
                                editor.commit();                                
                        }
                }
        }
        
        /**
         * Sends the shared ERROR broadcast. The STATUS extra comes from the status field, so
         * callers set the failure status first; FILENAME and PLAYLIST_ID are added only when they
         * are non-null.
         */
        private void broadcastError(String filename, String playlistId) {
                Intent error = new Intent();
                error.setAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.ERROR");
                error.addCategory(Intent.CATEGORY_DEFAULT);
                error.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS", status.name());
                if (filename != null) {
                        error.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                }
                if (playlistId != null) {
                        error.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }
                sendBroadcast(error);
        }

        /**
         * Check shared prefs to see if the expander is running
         * 
         * @param contextWrapper context for getting shared prefs
         * @return true if expander is running
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
                // This reflects the last status written to the preferences file, not whether a
                // thread is live right now.
                return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }
        
        /**
         * Check shared prefs to see if the loader or the expander is running
         * 
         * @param contextWrapper context for getting shared prefs
         * @return true if loader or expander is running
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus value = readStatus(contextWrapper);
                // LOADING and EXPANDING are the only in-progress values checked; FRESH, STALE and
                // the other end states count as idle.
                return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING));
        }
        
        /**
         * Check shared prefs to see if the store or the expander is running
         * 
         * @param contextWrapper context for getting shared prefs
         * @return true if store or expander is running
         */
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus value = readStatus(contextWrapper);
                // SAVING is written by the SAVE branch and by savePlaylist after an expansion, so
                // either path makes this true.
                return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
        }
        
        public Audio277536_PlaylistManager() {
                // IntentService uses this name for its worker thread.
                super("Audio277536_PlaylistManager");
        }
        
        @Override
        public void onCreate() {
                super.onCreate();
        }

        @Override
        public void onDestroy() {
                // cancel any threads that are running, but not a save in progress
                if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isReading() || store.isWriting())) {
                        store.cancelState = CancelState.CANCELLED;
                }
                // Only an expander that is starting or running is told to cancel.
                if ((expander != null) && (expander.isStarting() || expander.isRunning())) {
                        expander.cancel();
                }
                // IntentService's own onDestroy quits the worker looper, so any intents still
                // queued are dropped.
                super.onDestroy();
        }
        
        /**
         * Handle the following actions:
         * <li>"com.telbevex.Sridevi.Audio277536.PlaylistManager.action.LOAD" - load a previously saved playlist
         * <li>"com.telbevex.Sridevi.Audio277536.PlaylistManager.action.EXPAND" - expand the current playlist,
         *   which may be the playlist just loaded
         * <li>"com.telbevex.Sridevi.Audio277536.PlaylistManager.action.SAVE" - save the current playlist
         * <li>"com.telbevex.Sridevi.Audio277536.PlaylistManager.action.CANCEL" - handled in onStartCommand
         */
        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.LOAD".equals(action)) {
                                // LOADING is written before the filename is checked, so
                                // isLoadingOrExpanding turns true even for a request that fails at
                                // once.
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra(
                                                "com.telbevex.Sridevi.PlaylistManager.extra.FILENAME");
                                // Defaults to one day, DateUtils.DAY_IN_MILLIS; a caller can send
                                // 0 or less to accept any age.
                                final long maxAgeMillis = intent.getLongExtra(
                                                "com.telbevex.Sridevi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                DateUtils.DAY_IN_MILLIS);
                                // A null or empty filename skips the read and is reported as
                                // ERROR_LOADING.
                                if ((filename != null) && !("".equals(filename))) {
                                        Playlist result = loadPlaylist(filename, maxAgeMillis);
                                        // Checked after the read, so a CANCEL that arrives at any
                                        // point during loadPlaylist overrides the status it set.
                                        // expander can only come from an earlier EXPAND in this
                                        // instance, so a cancelled expansion also marks this load
                                        // cancelled.
                                        if (cancelled ||
                                                        ((store != null) && store.isCancelled()) ||
                                                        ((expander != null) && expander.isCancelled())) {
                                                // This overwrites the status from loadPlaylist, and
                                                // no playlist is made current even if one was read.
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        }
                                        else {
                                                // A null result comes with the status that
                                                // loadPlaylist set, and the not-loaded broadcast
                                                // passes that status on.
                                                if (result != null) {
                                                        // set current playlist and broadcast that the load is complete
                                                        final Playlist loadedPlaylist = result;
                                                        if (loadedPlaylist != null) {
                                                                Intent loaded = new Intent();
                                                                loaded.setAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                                                // The playlist is made current before the broadcast
                                                                // is sent, so a receiver can call getCurrentPlaylist
                                                                // at once.
                                                                setCurrentPlaylist(loadedPlaylist);
                                                                loaded.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                                                                sendBroadcast(loaded);
                                                        }
                                                }
                                                else {
                                                        // playlist could not be loaded
                                                        // broadcast that it could not be loaded
                                                        Intent notLoaded = new Intent();
                                                        notLoaded.setAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // Receivers tell STALE from NOT_FOUND or
                                                        // ERROR_LOADING by this extra.
                                                        notLoaded.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.STATUS", status.name());
                                                        notLoaded.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.FILENAME", filename);
                                                        sendBroadcast(notLoaded);
                                                }
                                        }
                                }
                                else {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        // filename may be null here, and broadcastError then
                                        // leaves out the FILENAME extra.
                                        broadcastError(filename, null);
                                }
                        }
                        else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.EXPAND".equals(action)) {
                                // EXPANDING is written even when there is no current playlist, and
                                // the outcome below replaces it.
                                setStatus(PlaylistStatus.EXPANDING);
                                // Read once into a local, so one reference is used for the whole
                                // expansion even if setCurrentPlaylist is called meanwhile.
                                Playlist playlist = currentPlaylist;
                                String playlistId = null;
                                Playlist result = null;
                                if (playlist != null) {
                                        // Kept for the error broadcasts, which name the source
                                        // playlist because there may be no result.
                                        playlistId = playlist.id;
                                        // we have a playlist
                                        // get the arguments for expanding
                                        // arguments are passed in the intent
                                        final int filesResId = intent.getIntExtra(
                                                        "com.telbevex.Sridevi.PlaylistManager.extra.FILES_RES_ID", 0);
                                        // Like the files id, each of these ids must name a
                                        // string-array resource; an absent extra reads as 0.
                                        final int titlesResId = intent.getIntExtra(
                                                        "com.telbevex.Sridevi.PlaylistManager.extra.TITLES_RES_ID", 0);
                                        final int descriptionsResId = intent.getIntExtra(
                                                        "com.telbevex.Sridevi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                        final int typesResId = intent.getIntExtra(
                                                        "com.telbevex.Sridevi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                        final String filename = intent.getStringExtra(
                                                        "com.telbevex.Sridevi.PlaylistManager.extra.FILENAME");
                                        // Saving also needs the SAVE_AFTER_EXPANDING flag. An
                                        // empty filename turns it off here, and savePlaylist
                                        // refuses a null one with ERROR_SAVING.
                                        boolean saveAfterExpanding = !("".equals(filename)) &&
                                                        intent.getBooleanExtra(
                                                                        "com.telbevex.Sridevi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                                        // A CANCEL that arrived before this point ends the request
                                        // before any expander is made.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlist.id);
                                                // Returns here: the result checks below would report
                                                // ERROR_EXPANDING.
                                                return;
                                        }
                                        else if (playlist != null) {
                                                Resources r = getResources();                                                
                                                if (r != null) {
                                                        // Stored in the field before expand runs, so
                                                        // onStartCommand or onDestroy can cancel it from the
                                                        // main thread.
                                                        expander = new PlaylistExpander(playlist.id, playlist.title);
                                                        if (expander != null) {
                                                                // we have all the resources to expand the playlist, do so
                                                                // keep track of the expander so we could possibly cancel it if we have to
                                                                String files[] = r.getStringArray(filesResId);
                                                                String titles[] = r.getStringArray(titlesResId);
                                                                String details[] = r.getStringArray(descriptionsResId);
                                                                String types[] = r.getStringArray(typesResId);
                                                                PlaylistExpander activeExpander = expander;
                                                                // Metadata is copied from the source playlist before
                                                                // expand, because the expander was built from only
                                                                // its id and title.
                                                                activeExpander.description = playlist.description;
                                                                activeExpander.source = playlist.source;
                                                                activeExpander.category = playlist.category;
                                                                activeExpander.version = playlist.version;
                                                                // The screen's load mode and class name carry over to the result.
                                                                activeExpander.loadMode = playlist.loadMode;
                                                                activeExpander.activityClassName = playlist.activityClassName;
                                                                // The four arrays go in files, titles, descriptions,
                                                                // types order. A cancel during the run is detected
                                                                // below, not here.
                                                                result = activeExpander.expand(files, titles, details, types)
                                                                        .build();
                                                        }
                                                }
                                        }
                                        // Tested before result, so a cancelled run is reported as
                                        // CANCELLED_EXPANDING even if build returned a playlist,
                                        // and that playlist is not made current.
                                        if ((expander != null) && expander.isCancelled()) {
                                                // expander was cancelled
                                                // broadcast status
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                        else if (result != null) {
                                                // we made a playlist
                                                // make it the current playlist,
                                                // broadcast status
                                                // and then save
                                                setStatus(PlaylistStatus.EXPANDED);
                                                if (result != null) {                                                        
                                                        Intent expanded = new Intent();
                                                        expanded.setAction("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The result is made current before
                                                        // PLAYLIST_EXPANDED goes out; the broadcast carries
                                                        // the result's id, not the source id.
                                                        setCurrentPlaylist(result);
                                                        expanded.putExtra("com.telbevex.Sridevi.PlaylistManager.extra.PLAYLIST_ID",
                                                                        result.id);
                                                        sendBroadcast(expanded);
                                                }
                                                // save the current playlist, if applicable
                                                if (saveAfterExpanding) {
                                                        // Runs after the EXPANDED broadcast, so receivers
                                                        // get PLAYLIST_EXPANDED and then PLAYLIST_SAVED or
                                                        // ERROR, while the status moves from EXPANDED to
                                                        // SAVING and then SAVED or ERROR_SAVING.
                                                        savePlaylist(result, filename);
                                                }
                                        }
                                        else {
                                                // we could not expand a playlist
                                                // broadcast an error
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                // Reached when getResources gave null or the
                                                // expansion produced no playlist.
                                                broadcastError(null, playlistId);
                                        }
                                }
                                else {
                                        // no current playlist error
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        // Neither a filename nor an id is known, so the ERROR
                                        // broadcast carries only the status.
                                        broadcastError(null, null);
                                }
                        }
                        else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.SAVE".equals(action)) {
                                // Set here as well as in savePlaylist, so isSavingOrExpanding is
                                // true from the moment this request is taken, even if the filename
                                // is then refused.
                                setStatus(PlaylistStatus.SAVING);
                                final String filename = intent.getStringExtra(
                                                "com.telbevex.Sridevi.PlaylistManager.extra.FILENAME");
                                // Saves whatever is current now, whether it came from LOAD, EXPAND
                                // or setCurrentPlaylist; null ends in ERROR_SAVING.
                                savePlaylist(currentPlaylist, filename);
                        }
                        else if ("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.CANCEL".equals(action)) {
                                // cancelling is handled in onStartCommand
                        }
                }
        }
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if ((intent != null) &&
                                "com.telbevex.Sridevi.Audio277536.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                        // onStartCommand runs on the main thread while onHandleIntent may be busy
                        // on the worker, so these flags reach work already under way instead of
                        // waiting in the queue.
                        cancelled = true;
                        if (store != null) {
                                // Unlike onDestroy, this flags the store even during a save.
                                store.cancelState = CancelState.CANCELLED;
                        }
                        if (expander != null) {
                                expander.cancel();
                        }
                        // Asks the system to stop the service, which leads to onDestroy.
                        stopSelf();
                }
                // The CANCEL intent still goes to super, which queues it for onHandleIntent, where
                // it does nothing.
                return super.onStartCommand(intent, flags, startId);
        }
}
