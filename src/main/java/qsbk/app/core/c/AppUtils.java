/*
 * Process-wide helpers. A single AppUtils instance holds the user-info provider, the image
 * provider and the room that is currently live, while static methods keep the application context
 * and do small view, dialog and JSON jobs. init must run before getAppContext is used, since the
 * preferences, toast and network helpers read that context. UserInfoProvider keeps the user,
 * balance and level in preferences through PreferenceUtils; ImageProvider only sets placeholder
 * images and tags each view with its url.
 */
package qsbk.app.core.c;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.R;
import qsbk.app.live.ui.b.ShareHelper;

public class AppUtils {
    private static final AppUtils INSTANCE = new AppUtils();
    /**
     * Set by init, and null until then.
     */
    private static Context sAppContext;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final UserInfoProvider mUserInfoProvider = new UserInfoProvider();
    private final ImageProvider mImageProvider = new ImageProvider();
    /**
     * Non-null while some room is live; setLiving compares it by reference.
     */
    private Object mLivingRoom;

    public static AppUtils getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // Keeps the application context rather than the activity, so the static field does not
        // hold a finished activity.
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public boolean isLiving() {
        return mLivingRoom != null;
    }

    /** Marks the room as the live one; false clears the mark only while it is still that room's. */
    public void setLiving(Object room, boolean living) {
        if (living) {
            mLivingRoom = room;
        } else if (mLivingRoom == room) {
            mLivingRoom = null;
        }
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    public static void addSupportForTransparentStatusBarMargin(View view) {
        // Looks up the platform's status-bar height resource; id 0 means it was not found, and
        // then nothing changes.
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (id > 0 && params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin += view.getResources().getDimensionPixelSize(id);
            // Adds the height to the existing top margin, so calling this twice on one view pads
            // it twice; setLayoutParams makes the new margin take effect.
            view.setLayoutParams(params);
        }
    }

    public static void showDialogFragment(Activity activity, SimpleDialog dialog) {
        // A dialog is not shown over an activity that is finishing.
        if (!activity.isFinishing()) {
            dialog.show(activity);
        }
    }

    public static String toJson(Object object) {
        try {
            return JSON.writeValueAsString(object);
        } catch (Exception e) {
            // On a serialization failure this falls back to the object's toString text.
            return String.valueOf(object);
        }
    }

    public static void releaseImageBitmap(ImageView view) {
        // Only detaches the drawable from the view; the bitmap is not recycled here.
        view.setImageDrawable(null);
    }

    /**
     * The signed-in user, kept in preferences (sign-in itself is not rebuilt), with the balance and
     * level; sharing goes to ShareHelper and paying to the billing stand-in.
     */
    public static class UserInfoProvider {

        /**
         * Rebuilds the user from the "user" JSON written by setUser; a missing entry or one
         * without a numeric id gives null. origin_id is set to id, so getOriginId returns the id.
         */
        public User getUser() {
            String json = PreferenceUtils.instance().getString("user", null);
            if (json == null) {
                return null;
            }
            try {
                JSONObject o = new JSONObject(json);
                User user = new User();
                user.id = o.getLong("id");
                user.origin_id = user.id;
                user.name = o.optString("name");
                user.headurl = o.optString("headurl");
                user.is_admin = o.optInt("is_admin");
                return user;
            } catch (JSONException e) {
                return null;
            }
        }

        public void setUser(User user) {
            // A null user writes null under "user", which clears the stored user, so getUser then
            // returns null.
            String json = null;
            if (user != null) {
                try {
                    // Only id, name, headurl and is_admin are stored; origin, origin_id and
                    // is_follow are not kept.
                    json = new JSONObject().put("id", user.id).put("name", user.name)
                            .put("headurl", user.headurl).put("is_admin", user.is_admin).toString();
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            PreferenceUtils.instance().putString("user", json);
        }

        public long getBalance() {
            // 0 until a balance has been stored.
            return PreferenceUtils.instance().getLong("balance", 0);
        }

        public void setBalance(long balance) {
            PreferenceUtils.instance().putLong("balance", balance);
        }

        public void setLevel(int level) {
            // Stored as a long under "level"; nothing in this class reads it back.
            PreferenceUtils.instance().putLong("level", level);
        }

        public void toShare(Activity activity, CommonVideo live) {
            ShareHelper.getInstance().share(activity, live);
        }

        public void toPay(Activity activity, int requestCode) {
            qsbk.app.stubs.BillingStandIn.pay(activity, requestCode);
        }
    }

    /**
     * Shows a placeholder for each image and keeps its url as the view's tag; images are not
     * downloaded here.
     */
    public static class ImageProvider {

        public void loadAvatar(ImageView view, String url) {
            // Shows the default avatar and tags the view with the url; no image is fetched.
            view.setImageResource(R.drawable.ic_avatar_default);
            view.setTag(url);
        }

        public void loadImage(String url, ImageView view) {
            // Same for covers, with the live-cover placeholder.
            view.setImageResource(R.drawable.ic_live_cover);
            view.setTag(url);
        }

        /**
         * Nothing is cached, so there is nothing to clear.
         */
        public void clearMemoryCaches() {
        }
    }
}
