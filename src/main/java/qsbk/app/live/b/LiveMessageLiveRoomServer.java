package qsbk.app.live.b;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Content of a server switch (11): room r, address i, after c seconds. */
public class LiveMessageLiveRoomServer extends LiveMessageContent {
    public long r;
    public String i;
    public int c;

    public static class Message extends LiveMessage {
        @JsonProperty("m")
        void setContent(LiveMessageLiveRoomServer content) {
            m = content;
        }
    }
}
