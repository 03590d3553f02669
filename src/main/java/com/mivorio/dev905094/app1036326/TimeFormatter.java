package com.mivorio.dev905094.app1036326;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as 1:05.
 */
public class TimeFormatter {
    public static String format(long millis) {
        long seconds = millis / 1000;
        // Minutes do not wrap into hours: 3725000 gives 62:05.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
