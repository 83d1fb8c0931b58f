package qsbk.app.core.model;

import java.io.Serializable;

/**
 * A live: its chat room id, its anchor, its cover image and its stream url.
 */
public class CommonVideo implements Serializable {
    public long room_id;
    public User author;
    public String imageurl;
    public String liveurl;

    public String getLiveUrl() {
        return liveurl;
    }

    public String getImageurl() {
        return imageurl;
    }
}
