package qsbk.app.live.b;

/** The sender's new balance (14): c. */
public class LiveMessageBalance extends LiveMessage {
    public Balance m;

    public static class Balance {
        public long c;
    }
}
