/*
 * Progress dialog that switches between a loading state, with the animated dot view visible and
 * the error icon hidden, and an error state, with the icon shown and the dot view hidden. Both
 * states show a message line. Views are looked up in onCreate, so setMessage, showError and
 * showLoading work only after the dialog has been created, for example after show().
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetor.mobile.component.DotPollingView;
import com.torsavel.mobile.R;

public class LoadingDialog extends Dialog {

    private ImageView errorIcon;
    private DotPollingView progressView;
    private TextView contentText;

    public LoadingDialog(Context context) {
        super(context, R.style.dialogTheme);
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.loading_content);
        progressView = (DotPollingView) findViewById(R.id.progress);
        errorIcon = (ImageView) findViewById(R.id.loading_error);
    }

    public void setMessage(String message) {
        contentText.setText(message);
    }

    /**
     * The dialog stays open in the error state until the caller dismisses it or calls showLoading.
     */
    public void showError(String message) {
        errorIcon.setImageResource(R.drawable.icon_error);
        errorIcon.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        contentText.setText(message);
    }

    /**
     * Restores the progress state, so it undoes showError on the same dialog.
     */
    public void showLoading(String message) {
        errorIcon.setImageResource(R.drawable.progress_loading_view);
        errorIcon.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        contentText.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void show() {
        super.show();
    }
}
