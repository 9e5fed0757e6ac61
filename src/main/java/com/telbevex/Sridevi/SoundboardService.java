/*
 * An AudioService subclass for short soundboard clips played on the system stream. It turns
 * incoming intent actions into calls on the base playback methods. Once the player is prepared, it
 * marks playback as Playing and posts a notification. A repeated play restarts the clip from zero
 * when the controller can seek. Audio focus is requested as transient and duckable, and several
 * base callbacks are left as no-ops.
 */
package com.telbevex.Sridevi;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{   
	@Override
	protected final void updateProgress(String url, long position)
	{
	}
	
	@Override
	final int getStreamType()
	{
		// STREAM_SYSTEM ties clip loudness to the system-sounds volume rather than the media
		// volume.
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	final int getSourceType()
	{
		return 2;
	}
	
	@Override
	protected final void onSourceChanged(String name)
	{
	}
	
	@Override
	public final String getPlayAction()
	{
		// onStartCommand compares incoming actions against these getters, so a changed string must
		// also change in any intent that sends it.
		return "example.soundapp.Sridevi.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "example.soundapp.Sridevi.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "example.soundapp.Sridevi.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "example.soundapp.Sridevi.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "example.soundapp.Sridevi.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onPlaybackPaused()
	{
	}
	
	@Override
	protected final void onPlaybackStopped()
	{
	}
	
	@Override
	protected final void onPlaybackCompleted()
	{
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands out a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an action matching no branch, does nothing here and only sets the
		// return value.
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
			else if (getSkipAction().equals(action))
			{
				skip();
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
			else if ("example.soundapp.Sridevi.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("example.soundapp.Sridevi.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("example.soundapp.Sridevi.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		// If the process is killed, the system does not recreate the service on its own.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state is set before the notification, so it reflects Playing; a title of Bell gives
		// "Bell (" + playing string + ")".
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}
	
	@Override
	final void play(Intent intent)
	{
		// Restart the sound from the beginning if it is already playing
		if (playbackState == PlaybackState.Playing && mediaController != null)
		{
			// Without seek support the clip is not rewound, and super.play runs on the current
			// state.
			if (mediaController.supports(PlaybackControl.ControlAction.SEEK_TO))
			{
				mediaController.seekTo(0);
			}
		}
		
		super.play(intent);
	}
	
	@Override
	protected final void onPlaybackResumed()
	{
	}
	
	@Override
	final void requestFocus()
	{
		if (focusState != FocusState.Focused)
		{
			// focusState changes only when the request is granted, so a denied request leaves it
			// unfocused and a later call tries again.
			if (focusRequester != null && focusRequester.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
			{
				focusState = FocusState.Focused;
			}
		}
	}
}
