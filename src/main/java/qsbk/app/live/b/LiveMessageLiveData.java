package qsbk.app.live.b;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Content of a live data message (19): viewers i, gifts c, duration d (seconds), likes v. */
public class LiveMessageLiveData extends LiveMessageContent {
    public long i;
    public long c;
    public long d;
    public long v;

    public static class Message extends LiveMessage {
        @JsonProperty("m")
        void setContent(LiveMessageLiveData content) {
            m = content;
        }
    }
}
