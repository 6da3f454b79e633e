/*
 * Stand-in for the phone maker's com.oppo.app.OppoSecurityAlertDialog (framework code that cannot be had):
 * a consent dialog with a "don't ask again" box (id android.R.id.checkbox); it reports the button and the
 * box to its OnSelectedListener. Back does not cancel it: the user answers with a button.
 */
package com.oppo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

public class OppoSecurityAlertDialog {

    public interface OnSelectedListener {
        void onSelected(DialogInterface dialog, boolean isCheck, int whichButton);
    }

    private final AlertDialog mDialog;
    private final CheckBox mCheckBox;
    private OnSelectedListener mListener;

    public OppoSecurityAlertDialog(Context context, int titleRes, int messageRes, boolean hasCheckBox,
            boolean checked) {
        mCheckBox = new CheckBox(context);
        mCheckBox.setId(android.R.id.checkbox);
        mCheckBox.setText("Don't ask again");
        mCheckBox.setChecked(checked);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onSelected(dialog, mCheckBox.isChecked(), which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setCancelable(false);
        if (hasCheckBox) {
            builder.setView(mCheckBox);
        }
        mDialog = builder.create();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    public void show() {
        mDialog.show();
    }
}
