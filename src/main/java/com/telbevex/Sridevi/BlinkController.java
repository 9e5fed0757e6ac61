package com.telbevex.Sridevi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread over and over while started, e.g. to blink a paused time.
 */
final class BlinkController
{
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running = false;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            runnable.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkController(Runnable runnable)
    {
        this.runnable = runnable;
    }

    /** Starts ticking at once; starting again while running changes nothing. */
    void start()
    {
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
