/*
 * Receives a share's outcome by action and channel; token errors carry only the action.
 */
package qsbk.app.live.ui.b;

public interface ShareCallback {
    void onShareSuccess(String action, int channel);

    void onShareFail(String action, int channel);

    void onShareCancel(String action, int channel);

    void onShareTokenErr(String action);
}
