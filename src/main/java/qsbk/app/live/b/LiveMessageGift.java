package qsbk.app.live.b;

/** A gift (6): gift g, count c, sender u (level l, avatar av); showTime is when it last showed. */
public class LiveMessageGift extends LiveMessage {
    public Gift m;

    public static class Gift {
        public GiftInfo g;
        public int c;
        public GiftUser u;
        public long showTime;
    }

    public static class GiftInfo {
        public long gd;
        public String n;
    }

    public static class GiftUser {
        public int l;
        public String av;
    }
}
