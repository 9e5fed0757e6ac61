package com.telbevex.Sridevi;

/**
 * Formats player times for the time labels.
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as m:ss, minutes not padded, so 0 gives "0:00" like the labels' own text.
     */
    static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int s = seconds % 60;

        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
