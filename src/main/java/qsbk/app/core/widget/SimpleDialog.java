package qsbk.app.core.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and up to two buttons, in the given style; a tap on a button
 * closes it and is passed to onDialogViewClick with the button's id (DialogInterface.BUTTON_POSITIVE
 * or BUTTON_NEGATIVE).
 */
public class SimpleDialog implements DialogInterface.OnClickListener {
    private final int mStyle;
    private String mTitle;
    private String mMessage;
    private String mPositive;
    private String mNegative;

    public SimpleDialog(int style) {
        mStyle = style;
    }

    public SimpleDialog title(String title) {
        mTitle = title;
        return this;
    }

    public SimpleDialog message(String message) {
        mMessage = message;
        return this;
    }

    public SimpleDialog positiveAction(String text) {
        mPositive = text;
        return this;
    }

    public SimpleDialog negativeAction(String text) {
        mNegative = text;
        return this;
    }

    public void onDialogViewClick(int id) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onDialogViewClick(which);
    }

    public void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, mStyle).setTitle(mTitle).setMessage(mMessage);
        if (mPositive != null) {
            builder.setPositiveButton(mPositive, this);
        }
        if (mNegative != null) {
            builder.setNegativeButton(mNegative, this);
        }
        builder.show();
    }
}
