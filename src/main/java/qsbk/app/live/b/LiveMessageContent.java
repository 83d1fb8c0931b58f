package qsbk.app.live.b;

/**
 * Content of a chat-room message: its text m, a level-up u, and the user it is about t.
 */
public class LiveMessageContent {
    public String m;
    public LevelUp u;
    public long t;
}
