/*
 * Receives a tapped animated avatar's user id, origin, name and avatar url.
 */
package qsbk.app.live.widget;

public interface OnAnimAvatarClickListener {
    void onAnimAvatarClick(long userId, long origin, String userName, String avatarUrl);
}
