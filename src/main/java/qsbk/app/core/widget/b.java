package qsbk.app.core.widget;

/**
 * Click callback of the base dialogs.
 */
public interface b {
    void click();
}
