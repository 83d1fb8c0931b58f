package qsbk.app.live.ui;

import android.widget.TextView;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;

/** The gift rank of a live: its anchor and the total received, marked when it is the viewer's own. */
public class GiftRankActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gift_rank;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        User user = (User) getIntent().getSerializableExtra("user");
        boolean isAnchor = getIntent().getBooleanExtra("is_anchor", false);
        long total = getIntent().getLongExtra("total", 0);
        ((TextView) $(R.id.tv_gift_rank)).setText(getString(isAnchor ? R.string.gift_rank_mine : R.string.gift_rank_anchor,
                user == null ? "" : user.name, total));
    }
}
