package com.telbevex.Sridevi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
	/** Player state; the constant names travel as the STATE broadcast extra. */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
}
