package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

/**
 * Base dialog: a layout, then initView and initData, shown with the given gravity, dim and
 * background; a tap outside closes it unless cancelOutside says no.
 */
public abstract class BaseDialog extends Dialog {

    protected Context context;

    /**
     * A view's click listener. Declared here so that OnClickListener in a dialog means this one,
     * not DialogInterface.OnClickListener, which Dialog would otherwise lend the name to.
     */
    public interface OnClickListener extends View.OnClickListener {
    }

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected int getGravity() {
        return Gravity.CENTER;
    }

    protected float getDimAmount() {
        return 0.6f;
    }

    protected Drawable getBackgroundDrawable() {
        return null;
    }

    protected boolean cancelOutside() {
        return true;
    }

    protected View $(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        Window window = getWindow();
        window.setGravity(getGravity());
        window.setDimAmount(getDimAmount());
        Drawable background = getBackgroundDrawable();
        if (background != null) {
            window.setBackgroundDrawable(background);
        }
        setCanceledOnTouchOutside(cancelOutside());
        initView();
        initData();
    }
}
