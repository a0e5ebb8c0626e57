/*
 * Two-button confirmation dialog. The message given to the constructor is put into the layout when
 * the dialog is created, and each button first runs the caller's listener, if one is set, and then
 * dismisses the dialog.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsavel.mobile.R;

public class HintConfirmDialog extends Dialog {
    private final static String TAG = HintConfirmDialog.class.getSimpleName();

    private Context context;
    private String hintMessage;

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView hintText;

    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;

    public HintConfirmDialog(Context context, String hintMessage) {
        super(context, R.style.dialogTheme);
        this.context = context;
        this.hintMessage = hintMessage;
    }

    /**
     * Called from onCreate. A null or empty message leaves the text from the layout in place.
     */
    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        hintText = (TextView) findViewById(R.id.hint_msg);

        if (!TextUtils.isEmpty(hintMessage)) hintText.setText(hintMessage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it still sees the dialog showing. With no
                // listener set, the button only closes the dialog.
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
     * Listeners are read at click time, so they may be set before or after the dialog is shown.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * hintText is only assigned in onCreate, so call this after the dialog has been created, for
     * example after show(). To set the text earlier, pass it to the constructor.
     */
    public void setHintText(String text) {
        hintText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_hint_layout);
        setCanceledOnTouchOutside(false);
        initViews();
    }
}
