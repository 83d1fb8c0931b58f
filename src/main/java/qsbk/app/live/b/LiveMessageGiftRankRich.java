/*
 * Holds the top-giver list as Rich.r under field m.
 */
package qsbk.app.live.b;

import java.util.List;

/** The top givers (22): r. */
public class LiveMessageGiftRankRich extends LiveMessage {
    public Rich m;

    public static class Rich {
        public List<LiveGiftRankItem> r;
    }
}
