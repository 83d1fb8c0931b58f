package qsbk.app.live.b;

/** A love (3): c hearts in colour t. */
public class LoveLiveMessage extends LiveMessage {
    public Love m;

    public static class Love {
        public int c;
        public int t;
    }
}
