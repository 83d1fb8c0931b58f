package qsbk.app.core.widget;

/**
 * Click callback of the base dialogs.
 */
public interface DialogClickListener {
    void click();
}
