package qsbk.app.core.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog with a title, a message and up to two buttons; a tap on a button closes it and is
 * passed to onDialogViewClick with the button's id (DialogInterface.BUTTON_POSITIVE or
 * BUTTON_NEGATIVE).
 */
public class SimpleDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private int mStyle;
    private String mTitle;
    private String mMessage;
    private String mPositive;
    private String mNegative;

    public SimpleDialog() {
    }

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mStyle)
                .setTitle(mTitle).setMessage(mMessage);
        if (mPositive != null) {
            builder.setPositiveButton(mPositive, this);
        }
        if (mNegative != null) {
            builder.setNegativeButton(mNegative, this);
        }
        return builder.create();
    }
}
