package qsbk.app.live.b;

/** The live being shown: its chat room id and its stream url. */
public class LiveRoom {
    public final long id;
    public final String url;

    public LiveRoom(long id, String url) {
        this.id = id;
        this.url = url;
    }
}
