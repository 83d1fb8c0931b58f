package qsbk.app.live.b;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Content of a filter and beauty message (16): filter f, beauty on b. */
public class LiveMessageFilterBeauty extends LiveMessageContent {
    public String f;
    public boolean b;

    public static class Message extends LiveMessage {
        @JsonProperty("m")
        void setContent(LiveMessageFilterBeauty content) {
            m = content;
        }
    }
}
