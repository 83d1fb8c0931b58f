package qsbk.app.core.c;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import qsbk.app.live.R;

/**
 * The app's config: the stored one ("config_info" in preferences, as the backend last sent it),
 * else the default that ships in the resources.
 */
public class ConfigInfoUtil {
    private static final ConfigInfoUtil INSTANCE = new ConfigInfoUtil();

    public static ConfigInfoUtil instance() {
        return INSTANCE;
    }

    private JSONObject config() {
        String json = PreferenceUtils.instance().getString("config_info", AppUtils.getAppContext().getString(R.string.config_info));
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Whether the feature named by key is open: "open" lists the open features, comma separated. */
    public boolean isOpen(String key) {
        return Arrays.asList(config().optString("open").split(",")).contains(key);
    }

    public long getBarragePrice() {
        return config().optLong("barrage_price");
    }

    public int getQbaPercent() {
        return config().optInt("qba_percent");
    }
}
