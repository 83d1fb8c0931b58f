/*
 * An EditText that adds only the constructor used when it is inflated from a layout.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CommonEditText extends EditText {

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
