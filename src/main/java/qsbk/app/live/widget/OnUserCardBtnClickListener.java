/*
 * Receives the card's user when silence, report or the admin toggle is tapped.
 */
package qsbk.app.live.widget;

import qsbk.app.core.model.User;

public interface OnUserCardBtnClickListener {
    void doSilent(User user);

    void doReport(User user);

    void onAddOrCancelAdminSuccess(User user);
}
