/*
 * Waiting dialog that pulses an image with an alpha animation while it is shown. show() starts the
 * animation and sizes the window, and dismiss() stops the animation. The image view is looked up
 * in onCreate.
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;

public class NfcWaitingDialog extends BaseDialog {
    private static final String TAG = NfcWaitingDialog.class.getSimpleName();
    private Context context;
    private ImageView waitingImage;

    public NfcWaitingDialog(Context context) {
        super(context, R.style.dialogTheme);
        this.context = context;
    }

    private void initViews() {
        waitingImage = (ImageView) findViewById(R.id.image_nfc_waiting);
    }

    @Override
    public void dismiss() {
        // Clearing the animation stops it from running on the hidden view; the next show() starts
        // a fresh one.
        super.dismiss();
        // the view exists only once the dialog has been created
        if (waitingImage != null) {
            waitingImage.clearAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_nfc_waiting_layout);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void show() {
        // super.show() creates the dialog on first use, so waitingImage is assigned before the
        // animation starts, and a new animation is loaded on every show(). The width is 65% of the
        // shorter screen side: a 1080-pixel side gives 702 pixels.
        super.show();
        Animation alphaAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_nfc_waiting);
        waitingImage.startAnimation(alphaAnim);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)(Math.min(width, height) * 0.65);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
