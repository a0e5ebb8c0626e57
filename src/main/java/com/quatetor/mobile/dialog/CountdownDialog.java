/*
 * Confirmation dialog with a countdown. The owner calls tick() repeatedly, each call lowers the
 * shown number, and at zero the dialog clicks its own confirm button. Each button runs its
 * optional listener and then dismisses the dialog.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsavel.mobile.R;

public class CountdownDialog extends Dialog {
    private static final String TAG = CountdownDialog.class.getSimpleName();

    private TextView cancelButton;
    private TextView confirmButton;

    private TextView hintView;
    private TextView countView;
    private String hint;
    private Context context;

    /**
     * Starts at 5, so the ticks show 4, 3, 2 and 1, and the fifth tick reaches 0 and clicks
     * confirm.
     */
    int countdown = 5;

    View.OnClickListener cancelListener;
    View.OnClickListener confirmListener;


    /**
     * Only stores the hint, because the views are not found until onCreate runs.
     */
    public CountdownDialog(Context context, String hint) {
        super(context, R.style.dialogTheme);

        this.context = context;
        this.hint = hint;
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        hintView = (TextView) findViewById(R.id.hint_msg);
        countView = (TextView) findViewById(R.id.tv_count);
        // A null or empty hint leaves the layout's default text in place.
        if (!TextUtils.isEmpty(hint)) {
            hintView.setText(hint);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                // The listener runs first, and dismiss follows even when no listener is set.
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }
                dismiss();
            }
        });
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Needs onCreate to have run, because hintView is null before that.
     */
    public void setHint(String hint) {
        hintView.setText(hint);
    }

    /**
     * Keeps countdown from going below 0. Once it is 0, every further call clicks confirm again.
     */
    public void tick() {
        if (countdown > 0) {
            countdown--;
        }
        if (countdown > 0) {
            countView.setText("" + countdown);
        }
        else {
            confirmButton.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_poeroff_count_layout);
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        initViews();
    }
}
