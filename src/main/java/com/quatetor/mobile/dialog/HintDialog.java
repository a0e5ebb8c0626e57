/*
 * Two-button hint dialog. It puts the constructor's message into the layout when the dialog is
 * created, and each button runs the caller's listener, if one is set, and then dismisses the
 * dialog. Setters can change the message and relabel both buttons.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsavel.mobile.R;

public class HintDialog extends Dialog {
    private final static String TAG = HintDialog.class.getSimpleName();

    private Context context;
    private String hintMessage;

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView hintText;

    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;

    public HintDialog(Context context, String hintMessage) {
        super(context, R.style.dialogTheme);
        this.context = context;
        this.hintMessage = hintMessage;
    }

    /**
     * Called from onCreate. A null or empty message keeps the layout's own text.
     */
    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        hintText = (TextView) findViewById(R.id.hint_msg);

        if (!TextUtils.isEmpty(hintMessage)) hintText.setText(hintMessage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss; with no listener set, the click only closes
                // the dialog.
                if (cancelListener != null) cancelListener.onClick(view);
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) confirmListener.onClick(view);
                dismiss();
            }
        });
    }

    /**
     * Listeners are read when a button is clicked, so they can be set at any time before the
     * click.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * The views are only looked up in onCreate, so this and the two text setters below must be
     * called after the dialog has been created, for example after show().
     */
    public void setHintText(String text) {
        hintText.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_hint_layout);
        setCanceledOnTouchOutside(false);
        initViews();
    }
}
