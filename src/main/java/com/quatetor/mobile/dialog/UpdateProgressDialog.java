/*
 * Progress dialog with a message line and a numeric progress bar. Both views are looked up in
 * onCreate, so setMessage and setProgress must be called after the dialog has been created, for
 * example after show().
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatetor.mobile.component.NumberProgressBar;
import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;

public class UpdateProgressDialog extends BaseDialog {

    private TextView contentText;
    private NumberProgressBar progressBar;

    public UpdateProgressDialog(Context context) {
        super(context, R.style.dialogTheme);
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.loading_content);
        progressBar = (NumberProgressBar) findViewById(R.id.pb_update_progress);
    }

    public void setMessage(String message) {
        contentText.setText(message);
    }

    public void setProgress(int progress) {
        // Passes the value straight to NumberProgressBar, which decides what range it accepts.
        progressBar.setProgress(progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_updating);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void show() {
        super.show();
    }
}
