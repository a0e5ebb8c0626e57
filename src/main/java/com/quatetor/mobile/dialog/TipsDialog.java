/*
 * Single-button message dialog whose layout is inflated and bound in the constructor, so
 * setMessage, setOkText and setOkListener can be called before show(). onCreate only attaches the
 * prepared view at wrap-content size. By default, the OK button dismisses the dialog through this
 * class's own click handler.
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;

public class TipsDialog extends BaseDialog implements View.OnClickListener {

    private Context context;
    private View contentView;

    private TextView messageText;
    private TextView okButton;

    public TipsDialog(Context context) {
        // Delegates to the two-argument constructor with the standard dialog theme.
        this(context, R.style.dialogTheme);
        this.context = context;
    }

    private void bindViews(View rootView) {
        messageText = (TextView) rootView.findViewById(R.id.textview_msg);
        okButton = (TextView) rootView.findViewById(R.id.tv_ok);
        okButton.setOnClickListener(this);
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }

    /**
     * Replaces the dialog's own click handler on the OK button, so OK no longer dismisses the
     * dialog unless the new listener does so itself.
     */
    public void setOkListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_ok) {
            this.dismiss();
        }
    }

    public TipsDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        // Inflated with no parent, so the layout parameters are supplied in onCreate when the view
        // is attached.
        contentView = View.inflate(context, R.layout.dialog_tips_layout, null);
        bindViews(contentView);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, params);
    }

    @Override
    public void show() {
        super.show();
    }
}
