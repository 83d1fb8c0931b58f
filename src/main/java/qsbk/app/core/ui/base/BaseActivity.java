/*
 * Base screen that subclasses fill in. onCreate records the application context, tints the status
 * bar, sets the layout from getLayoutId, then calls initView and then initData, so initData can
 * use the views found in initView. isOnResume is true between onResume and onPause.
 */
package qsbk.app.core.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import qsbk.app.core.c.AppUtils;
import qsbk.app.live.R;

/**
 * Base screen: sets the layout, then initView and initData; tints the status bar unless a screen
 * says no; tells whether it is resumed.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Main-thread handler that subclasses can post UI work to.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected boolean isOnResume;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected boolean isNeedSystemBarTintEnable() {
        return true;
    }

    protected int getStatusBarColor() {
        return R.color.status_bar;
    }

    public Activity getActivity() {
        return this;
    }

    protected View $(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and the init hooks, so those can use AppUtils.getAppContext.
        AppUtils.init(this);
        if (isNeedSystemBarTintEnable()) {
            // getStatusBarColor must return a color resource id; setStatusBarColor needs API 21 or
            // above.
            getWindow().setStatusBarColor(getResources().getColor(getStatusBarColor()));
        }
        setContentView(getLayoutId());
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the call to super.onPause.
        isOnResume = false;
        super.onPause();
    }
}
