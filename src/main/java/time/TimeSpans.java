/*
 * Integer division truncates toward zero, e.g. 119999 ms is 1 minute and -59999 ms is 0.
 */
package time;

/** Whole minutes, hours and days of a span given in milliseconds. */
public final class TimeSpans {
    private TimeSpans() {
    }

    public static long minutes(long millis) {
        return millis / 60_000L;
    }

    public static long hours(long millis) {
        return millis / 3_600_000L;
    }

    public static long days(long millis) {
        return millis / 86_400_000L;
    }
}
