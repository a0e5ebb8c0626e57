/*
 * Lets the user pick one of four resolution modes, numbered 0 to 3, with radio buttons. When the
 * dialog is created, the current mode is read from the RemoteControl singleton and its button is
 * checked. Each later selection updates the public selectedMode field. The confirm button calls
 * the caller's listener, which can read selectedMode, and then dismisses the dialog. This class
 * never sends the chosen mode anywhere itself.
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.bus.RemoteControl;
import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;

public class ResolutionDialog extends BaseDialog {
    private static final String TAG = ResolutionDialog.class.getSimpleName();

    private Context context;

    private RadioGroup modeGroup;
    private RadioButton lowRadio;
    private RadioButton middleRadio;
    private RadioButton highRadio;
    private RadioButton autoRadio;
    /**
     * The initial 1 is replaced by the value from RemoteControl when the dialog is created.
     */
    public int selectedMode = 1; // 0 low 1 middle 2 high 3 auto

    View.OnClickListener confirmListener;

    public ResolutionDialog(Context context) {
        super(context, R.style.dialogTheme);
        this.context = context;
    }

    /**
     * Runs from onCreate, which Android calls only when the dialog is first created, so the
     * current mode is read once per instance and not again on later show() calls.
     */
    private void initViews() {
        modeGroup = (RadioGroup) findViewById(R.id.rg_modes);
        lowRadio = (RadioButton) findViewById(R.id.rb_low);
        middleRadio = (RadioButton) findViewById(R.id.rb_middle);
        highRadio = (RadioButton) findViewById(R.id.rb_high);
        autoRadio = (RadioButton) findViewById(R.id.rb_auto);

        styleRadioButton(lowRadio);
        styleRadioButton(middleRadio);
        styleRadioButton(highRadio);
        styleRadioButton(autoRadio);

        selectedMode = RemoteControl.getInstance().getResolution();
        // A value outside 0 to 3 checks no button, and selectedMode keeps that value until the
        // user picks a mode.
        if (selectedMode == 0) {
            modeGroup.check(R.id.rb_low);
        } else if (selectedMode == 1) {
            modeGroup.check(R.id.rb_middle);
        } else if (selectedMode == 2) {
            modeGroup.check(R.id.rb_high);
        } else if (selectedMode == 3) {
            modeGroup.check(R.id.rb_auto);
        }

        // Attached after the initial check, so it reports only the user's changes. The mapping
        // matches the one above: checking rb_high sets 2.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_low) {
                    selectedMode = 0;
                } else if (checkedId == R.id.rb_middle) {
                    selectedMode = 1;
                } else if (checkedId == R.id.rb_high) {
                    selectedMode = 2;
                } else if (checkedId == R.id.rb_auto) {
                    selectedMode = 3;
                }
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss and sees selectedMode as it is at that moment.
                if (confirmListener != null) confirmListener.onClick(view);
                dismiss();
            }
        });
    }

    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so the checkbox image is
     * given a square whose side is the y22 dimension and is placed to the right of the text.
     */
    private void styleRadioButton(RadioButton radio) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.checkbox);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.y22);
        drawable.setBounds(0, 0, padding, padding);
        radio.setCompoundDrawables(null, null,drawable, null);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_resolution);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void show() {
        // The width is three quarters of the shorter screen side: on a 1080 x 2340 screen that is
        // 810 pixels. The height wraps the content.
        super.show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)(Math.min(width, height) * 0.75);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
