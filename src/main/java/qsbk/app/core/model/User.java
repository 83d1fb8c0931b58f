/*
 * A user record whose public fields are read and set directly.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class User implements Serializable {
    public long id;
    public String name;
    public String headurl;
    public long origin;
    public long origin_id;
    public boolean is_follow;
    public int is_admin;

    public long getOriginId() {
        // Falls back to id when no origin id is set: origin_id 0 and id 42 give 42.
        return origin_id > 0 ? origin_id : id;
    }

    public long getOrigin() {
        return origin;
    }

    public boolean isAdmin() {
        // Only the value 1 counts as admin.
        return is_admin == 1;
    }
}
