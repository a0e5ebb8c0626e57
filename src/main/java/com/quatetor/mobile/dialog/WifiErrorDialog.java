/*
 * Error dialog for Wi-Fi connection problems, whose layout is inflated and bound in the
 * constructor so showErrorHint and the listener setters work before show(). showErrorHint picks a
 * message from an error code and fills a second line with the given network details. Listeners go
 * straight onto the buttons, so nothing dismisses the dialog unless a listener does.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;

public class WifiErrorDialog extends Dialog {
    private Context context;

    private TextView urlView;
    private TextView hintView;

    private TextView cancelButton;
    private TextView okButton;

    private View contentView;

    public WifiErrorDialog(Context context) {
        // Delegates to the themed constructor, which inflates and binds the views.
        this(context, R.style.dialogTheme);
        this.context = context;
    }

    private void bindViews(View contentView) {
        hintView = (TextView) contentView.findViewById(R.id.tv_hint);
        urlView = (TextView) contentView.findViewById(R.id.tv_url);
        cancelButton = (TextView) contentView.findViewById(R.id.dialog_cancel);
        okButton = (TextView) contentView.findViewById(R.id.dialog_ok);
    }

    /**
     * urlView shows ap_mac by default. Codes 4 and 5 replace it with name and password when both
     * are non-empty, and code 3 hides it. A code outside 1 to 5 keeps the previous hint but still
     * shows ap_mac. Example: showErrorHint(4, mac, "", "pw") keeps the mac because the name is
     * empty.
     */
    public void showErrorHint(int eCode, String ap_mac, String ap_name, String ap_pwd) {
        // Made visible on every call, because an earlier code 3 may have hidden it.
        urlView.setVisibility(View.VISIBLE);
        urlView.setText(ap_mac);

        if (eCode == 1) {
            hintView.setText(context.getString(R.string.qrcode_cannot_connect).toString());
        } else if (eCode == 2) {
            hintView.setText(context.getString(R.string.qrcode_need_more_info).toString());
        } else if (eCode == 3) {
            // Codes 3, 4 and 5 parse their strings as HTML, so markup in those resources shows as
            // styled text.
            hintView.setText(Html.fromHtml(context.getString(R.string.check_ap_is_open)));
            urlView.setVisibility(View.GONE);
        } else if (eCode == 4) {
            // The click-tip string is formatted into connect_failed_info before the HTML is
            // parsed.
            hintView.setText(Html.fromHtml(String.format(context.getString(R.string.connect_failed_info).toString(), context.getString(R.string.window_dialog_tip_click))));
            if (!TextUtils.isEmpty(ap_name) && !TextUtils.isEmpty(ap_pwd)) {
                urlView.setText(context.getString(R.string.wifi_name) + ": " + ap_name + "\n" + context.getString(R.string.ap_password) + ": " + ap_pwd);
            }
        } else if (eCode == 5) {
            hintView.setText(Html.fromHtml(context.getString(R.string.check_wlan_permission_is_allowed)));
            if (!TextUtils.isEmpty(ap_name) && !TextUtils.isEmpty(ap_pwd)) {
                urlView.setText(context.getString(R.string.wifi_name) + ": " + ap_name + "\n" + context.getString(R.string.ap_password) + ": " + ap_pwd);
            }
        }
    }

    /**
     * Replaces the button's click handler. The dialog adds no dismiss, so the listener must close
     * it when needed.
     */
    public void setCancelListener(View.OnClickListener listener) {
        if (cancelButton != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    public void setOkListener(View.OnClickListener listener) {
        if (okButton != null) {
            okButton.setOnClickListener(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is three quarters of the shorter display side, e.g. 720 x 1280 gives 540. The
        // height wraps the content.
        int mDisplayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int mDisplayHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        LinearLayout.LayoutParams windowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        windowParams.width = (int) (Math.min(mDisplayWidth, mDisplayHeight) * 0.75);
        setContentView(contentView, windowParams);
    }

    @Override
    public void show() {
        super.show();
    }

    public WifiErrorDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        // Inflating here instead of in onCreate means the views exist as soon as the object does.
        contentView = View.inflate(context, R.layout.dialog_qrcode_error, null);
        bindViews(contentView);
        setCanceledOnTouchOutside(false);
    }
}
