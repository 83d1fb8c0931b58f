package qsbk.app.live.b;

/** One of the top givers: user id, source and avatar. */
public class LiveGiftRankItem {
    public long id;
    public long source;
    public String avatar;
}
