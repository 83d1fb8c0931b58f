package qsbk.app.core.c;

/**
 * Measures the milliseconds since it was made.
 */
public class TimeDelta {
    private final long start = System.currentTimeMillis();

    public long getDelta() {
        return System.currentTimeMillis() - start;
    }
}
