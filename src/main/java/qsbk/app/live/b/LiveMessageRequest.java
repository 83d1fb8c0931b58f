package qsbk.app.live.b;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * What a client sends to the chat room: type p, message id d (unique per client, the echo
 * carries it back), the sender's id and the content m.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class LiveMessageRequest {
    public int p;
    public long d;
    public long uid;
    public LiveMessageContent m;
}
