/*
 * Shows a dialog whose text is the live_level_up string filled with the level l of the LevelUp
 * given at construction.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.b.LevelUp;

/** Tells the user the level reached. */
public class LevelUpDialog extends BaseDialog {
    private final LevelUp mLevelUp;

    public LevelUpDialog(Context context, LevelUp levelUp) {
        super(context);
        // levelUp must be non-null by initData, where its l is read.
        mLevelUp = levelUp;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_level_up;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        ((TextView) $(R.id.tv_level_up)).setText(context.getString(R.string.live_level_up, mLevelUp.l));
    }
}
