package qsbk.app.core.c;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Cuts input at a maximum length and toasts the given text when it does.
 */
public class InputFilterWithToast extends InputFilter.LengthFilter {
    private final int toastResId;

    public InputFilterWithToast(int max, int toastResId) {
        super(max);
        this.toastResId = toastResId;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        if (result != null) {
            ToastUtil.Short(toastResId);
        }
        return result;
    }
}
