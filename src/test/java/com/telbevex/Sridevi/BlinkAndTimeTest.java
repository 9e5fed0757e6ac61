/*
 * Checks that BlinkController keeps a single tick chain on the main looper however often it is
 * started, and that TimeFormat renders milliseconds as minutes and seconds.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkAndTimeTest {
    /**
     * Incremented by the blinker's callback on each tick.
     */
    int ticks;

    @Test
    public void blinkerRepeatsWhileStarted() {
        BlinkController blinker = new BlinkController(() -> ticks++);
        blinker.start();
        // A second start while running must not add a second chain of ticks.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first tick comes at once", 1, ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // One tick at once plus four over 2000 ms; a doubled chain would give about twice as many.
        assertEquals("one tick chain however often started", 5, ticks);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(5, ticks);
    }

    @Test
    public void timeFormatGivesMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(-1));
        // 65999 ms truncates to 65 s, 1:05; minutes are not wrapped at 60, so 3675000 ms gives
        // 61:15, and negative input gives 0:00.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("61:15", TimeFormat.format(3675000));
    }
}
