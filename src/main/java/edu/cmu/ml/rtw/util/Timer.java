package edu.cmu.ml.rtw.util;

/**
 * Wall-clock stopwatch.  It runs from construction; start() restarts it and stop() freezes the
 * elapsed time until the next start().
 */
public class Timer {
    protected long startTime;
    protected long stopTime = -1;

    public Timer() {
        start();
    }

    public void start() {
        startTime = System.currentTimeMillis();
        stopTime = -1;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public long getElapsedMilliseconds() {
        return (stopTime < 0 ? System.currentTimeMillis() : stopTime) - startTime;
    }

    public int getElapsedSeconds() {
        return (int) (getElapsedMilliseconds() / 1000);
    }

    public int getElapsedMin() {
        return (int) (getElapsedMilliseconds() / 60000);
    }

    /** Elapsed time as fractional hours, e.g. "1.25h". */
    public String getElapsedTimeFracHr() {
        return String.format("%.2fh", getElapsedMilliseconds() / 3600000.0);
    }

    /** Elapsed time as hours and minutes, e.g. "1h15m". */
    public String getElapsedTimeHrMin() {
        long min = getElapsedMilliseconds() / 60000;
        return (min / 60) + "h" + (min % 60) + "m";
    }

    /** Elapsed time in the largest fitting unit: seconds, minutes or hours, with fractions. */
    public String getElapsedTimeFracAuto() {
        long ms = getElapsedMilliseconds();
        if (ms < 60000) return String.format("%.2fs", ms / 1000.0);
        if (ms < 3600000) return String.format("%.2fm", ms / 60000.0);
        return String.format("%.2fh", ms / 3600000.0);
    }

    @Override
    public String toString() {
        return getElapsedTimeFracAuto();
    }
}
