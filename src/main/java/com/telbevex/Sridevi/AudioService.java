package com.telbevex.Sridevi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's Playlist with MediaPlayer. Screens bind it (START) and drive it with the intents
 * named by the get*Action() methods; it broadcasts state, position, now-playing text, track changes
 * and errors. The Playlist object is shared with the screen: the service moves its current index
 * and writes its playbackState. A track that the cache holds plays from its downloaded file, and each
 * track's position is kept in the cache, so it resumes there.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   AudioManager.OnAudioFocusChangeListener
{
    /** Player state; the constant names travel as the STATE broadcast extra. */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    static final String EXTRA_TRACK_INDEX = "com.telbevex.Sridevi.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.telbevex.Sridevi.extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = "com.telbevex.Sridevi.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.telbevex.Sridevi.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
            = "com.telbevex.Sridevi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.telbevex.Sridevi.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.telbevex.Sridevi.broadcast.ERROR";
    static final String EXTRA_STATE = "com.telbevex.Sridevi.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.telbevex.Sridevi.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.telbevex.Sridevi.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.telbevex.Sridevi.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "com.telbevex.Sridevi.audio";
    private static final long PROGRESS_PERIOD_MS = 1000;

    PlaybackState playbackState = PlaybackState.Stopped;
    /** The current player's operations; null while nothing is loaded. */
    PlaybackControl mediaController;
    FocusState focusState = FocusState.NoFocus;
    FocusRequester focusRequester;
    /**
     * Tracks that failed in a row. A failed track is skipped like a finished one until every track
     * of the list has failed. Screens zero it when they hand over a list or act on the track.
     */
    int errorCount;

    private Playlist playlist;
    /** Resume when audio focus comes back after a transient loss. Screens clear it when they act. */
    private boolean autoplay;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** Asset path or URL of the loaded track; null while nothing is loaded. */
    private String dataSource;
    private boolean streaming;
    private String title;
    private String notificationText;
    /** The failure to broadcast once the service has moved on: before the next track, or after the stop. */
    private Intent pendingError;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };
    private final Handler handler = new Handler();
    private final Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (playbackState == PlaybackState.Playing && player != null)
            {
                updateProgress(trackUri(), player.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_PERIOD_MS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusRequester = new FocusRequester(
                (AudioManager) getSystemService(AUDIO_SERVICE), getStreamType(), this);
        bindService(new Intent("com.telbevex.Sridevi.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        abandonFocus();
        hideNotification();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////
    ////// Actions                                                    /////
    ///////////////////////////////////////////////////////////////////////

    public String getPlayAction()
    {
        return "com.telbevex.Sridevi.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.telbevex.Sridevi.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.telbevex.Sridevi.audio.action.STOP";
    }

    /** The previous track. */
    public String getRewindAction()
    {
        return "com.telbevex.Sridevi.audio.action.REWIND";
    }

    /** The next track. */
    public String getSkipAction()
    {
        return "com.telbevex.Sridevi.audio.action.SKIP";
    }

    /**
     * Plays the TRACK_INDEX track of the playlist (the list's current index, or 0, when the extra
     * is missing or out of range). The track already loaded goes on: paused it resumes, playing it
     * continues.
     */
    void play(Intent intent)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        if (!playlist.isValidIndex(index))
        {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        AudioItem item = playlist.getItem(index);

        if (player != null && sourceOf(item).equals(dataSource))
        {
            playlist.setCurrentIndex(index);
            currentItem = item;

            if (playbackState == PlaybackState.Paused)
            {
                resume();
            }
        }
        else
        {
            startTrack(index);
        }
    }

    /** Plays the URL in the intent's data on its own, outside the playlist. */
    void playUrl(Intent intent)
    {
        Uri uri = intent.getData();

        if (uri != null)
        {
            String name = uri.getLastPathSegment();

            load(null, uri.toString(), name != null ? name : uri.toString(), false, true);
        }
    }

    /** releaseFocus gives audio focus back; a transient interruption keeps it. */
    void pause(boolean releaseFocus)
    {
        autoplay = false;

        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }

        if (releaseFocus)
        {
            abandonFocus();
        }
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
        {
            pause(false);
        }
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
        {
            play(intent);
        }
    }

    void stop()
    {
        autoplay = false;
        releasePlayer();
        currentItem = null;
        dataSource = null;
        title = null;
        abandonFocus();
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        sendPendingError();
    }

    /** Plays the previous track of the playlist's play order, if there is one. */
    void rewind()
    {
        if (playlist != null)
        {
            if (playlist.previous())
            {
                playCurrentIndex();
            }
        }
    }

    /** Plays the next track of the playlist's play order, if there is one. */
    void skip()
    {
        if (playlist != null)
        {
            if (playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                playCurrentIndex();
            }
        }
    }

    /** A no-op unless a seekable track is loaded. */
    void seekTo(int position)
    {
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && mediaController != null
                && mediaController.supports(PlaybackControl.ControlAction.SEEK_TO))
        {
            mediaController.seekTo(position);
            updateProgress(trackUri(), position);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    ////// State the screens read                                     /////
    ///////////////////////////////////////////////////////////////////////

    Playlist getPlaylist()
    {
        return playlist;
    }

    /** Keeps the screen's own object; null is allowed. Playback goes on until the next action. */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setAutoplay(boolean autoplay)
    {
        this.autoplay = autoplay;
    }

    PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    boolean hasTrack()
    {
        return dataSource != null;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The now-playing title, or the no-track text. */
    String getTitle()
    {
        return title != null ? title : getString(R.string.no_track);
    }

    /** Milliseconds, -1 when unknown. */
    int getPosition()
    {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    int getDuration()
    {
        return isLoaded() ? player.getDuration() : -1;
    }

    boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the loaded track comes over the network. */
    boolean isStreaming()
    {
        return dataSource != null && streaming;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    ///////////////////////////////////////////////////////////////////////
    ////// Hooks and settings a subclass changes                      /////
    ///////////////////////////////////////////////////////////////////////

    int getStreamType()
    {
        return AudioManager.STREAM_MUSIC;
    }

    /** Sent as the PLAYER_TYPE extra of STATE_CHANGED. */
    int getSourceType()
    {
        return 0;
    }

    /** Keeps the position of the playing track in the cache under its uri, and broadcasts it. */
    protected void updateProgress(String url, long position)
    {
        if (cacheService != null && url != null)
        {
            cacheService.setItemProgress(url, (int) position);
        }

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        send(intent);
    }

    /** A new track is loading: broadcasts its title and the track change. */
    protected void onSourceChanged(String name)
    {
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, name);
        send(text);
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    protected void onPlaybackPaused()
    {
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        showNotification();
    }

    protected void onPlaybackResumed()
    {
        setNotificationText(getTitle());
        showNotification();
    }

    /** Nothing plays any more: the service ends once no screen is bound. */
    protected void onPlaybackStopped()
    {
        stopSelf();
    }

    /**
     * The track ended (or failed): the next one follows the playlist's repeat and shuffle modes.
     * Starting nothing lets the service stop.
     */
    protected void onPlaybackCompleted()
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            playCurrentIndex();
        }
    }

    /** Asks for audio focus before playing. */
    void requestFocus()
    {
        if (focusRequester != null && focusRequester.request(AudioManager.AUDIOFOCUS_GAIN))
        {
            focusState = FocusState.Focused;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    ////// Player                                                     /////
    ///////////////////////////////////////////////////////////////////////

    /** Playing starts the prepared player; every state is broadcast and kept on the playlist. */
    void setPlaybackState(PlaybackState state)
    {
        if (state == PlaybackState.Playing && player != null)
        {
            player.start();
            handler.removeCallbacks(progressTicker);
            handler.postDelayed(progressTicker, PROGRESS_PERIOD_MS);
        }

        playbackState = state;

        if (playlist != null)
        {
            playlist.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getSourceType());
        send(intent);
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    /** A foreground notification while playing; it stays, dismissible, while paused. */
    void showNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .build();

        if (playbackState == PlaybackState.Playing)
        {
            startForeground(NOTIFICATION_ID, notification);
        }
        else
        {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        errorCount = 0;

        int kept = cacheService != null && trackUri() != null ? cacheService.getCacheItem(trackUri()).progress : 0;

        if (kept > 0)
        {
            mediaController.seekTo(kept);
        }

        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == player)
        {
            updateProgress(trackUri(), 0);
            finishTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail();
        }

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            focusState = FocusState.Focused;

            if (autoplay && playbackState == PlaybackState.Paused)
            {
                autoplay = false;
                resume();
            }
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            focusState = FocusState.NoFocus;
            pause(true);
        }
        else
        {
            // Transient loss: pause, and resume when focus returns.
            focusState = FocusState.NoFocus;

            if (playbackState == PlaybackState.Playing)
            {
                pause(false);
                autoplay = true;
            }
        }
    }

    private void playCurrentIndex()
    {
        int index = playlist.getCurrentIndex();

        if (playlist.isValidIndex(index))
        {
            startTrack(index);
        }
    }

    private void startTrack(int index)
    {
        playlist.setCurrentIndex(index);

        AudioItem item = playlist.getItem(index);
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        load(item, sourceOf(item), name, item.isAsset(), !item.source.isLive());
    }

    /** The asset path under the playlist's folder, the downloaded file that the cache holds, or the URL. */
    private String sourceOf(AudioItem item)
    {
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0)
        {
            return playlist.folder + "/" + item.uri;
        }

        CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();

        if (cached.downloaded && new File(cached.path).exists())
        {
            return cached.path;
        }

        return item.uri;
    }

    /** The cache key of the loaded track: its uri, or null for a live or outside one. */
    private String trackUri()
    {
        return currentItem != null && !currentItem.source.isLive() ? currentItem.uri : null;
    }

    private void load(AudioItem item, String source, String name, boolean asset, boolean seekable)
    {
        releasePlayer();
        sendPendingError();
        currentItem = item;
        dataSource = source;
        streaming = !asset && !new File(source).exists();
        title = name;
        requestFocus();

        player = new MediaPlayer();
        player.setAudioStreamType(getStreamType());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        mediaController = new PlaybackControl(player, seekable);

        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(name);

        try
        {
            if (asset)
            {
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            }
            else
            {
                player.setDataSource(source);
            }

            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            fail();
        }
    }

    /**
     * Goes on like at the end of the track until all have failed, and broadcasts the failure before
     * the next track, or after the stop, so that the error stays on the screens.
     */
    private void fail()
    {
        pendingError = new Intent(BROADCAST_ERROR);
        pendingError.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTitle()));
        errorCount++;
        releasePlayer();

        if (playlist != null && errorCount < playlist.size())
        {
            finishTrack();
        }
        else
        {
            stop();
        }
    }

    /** Lets the completion hook start the next track, or stops. */
    private void finishTrack()
    {
        handler.removeCallbacks(progressTicker);

        MediaPlayer finished = player;

        onPlaybackCompleted();

        if (player == finished)
        {
            stop();
        }
    }

    private void resume()
    {
        requestFocus();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResumed();
    }

    /** True once the player is prepared. */
    private boolean isLoaded()
    {
        return player != null
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(progressTicker);
        mediaController = null;

        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void abandonFocus()
    {
        if (focusRequester != null)
        {
            focusRequester.abandon();
        }

        focusState = FocusState.NoFocus;
    }

    private void hideNotification()
    {
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void sendPendingError()
    {
        if (pendingError != null)
        {
            send(pendingError);
            pendingError = null;
        }
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
