package qsbk.app.core.c;

public class Constants {
    /** Origin (source platform) of this app's users. */
    public static final long SOURCE = 1;
}
