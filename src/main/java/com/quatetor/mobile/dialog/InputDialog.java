/*
 * Text-input dialog with one of two layouts chosen by layoutStyle. The field is limited to
 * maxLength characters, and confirm is enabled only while the field holds text. Each button runs
 * its optional listener, hides the soft keyboard and dismisses, so a confirm listener can still
 * read getInputText(). show() centres the window and sets its width to three quarters of the
 * shorter display side.
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetor.mobile.util.AndroidUtils;
import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;
import com.torsavel.mobile.utils.NetworkUtils;

public class InputDialog extends BaseDialog {
    private static final String TAG = InputDialog.class.getSimpleName();

    private TextView cancelButton;
    private TextView confirmButton;

    private EditText inputView;
    private TextView titleView;
    private String defaultText = null;
    private Context context;
    /**
     * The only constructor overwrites this before onCreate uses it.
     */
    int maxLength = 8;

    /**
     * Chooses the layout in onCreate and must be 0 or 1. Any other value sets no content view, and
     * initViews then finds no views.
     */
    int layoutStyle;

    View.OnClickListener cancelListener;
    View.OnClickListener confirmListener;


    /**
     * Fires after every edit, including setText from setInputText, so confirm follows whether the
     * field is empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            String text = s.toString();

            confirmButton.setEnabled(length > 0);
        }
    };

    /**
     * Every existing LengthFilter is replaced in place, so other filters are kept. If there was
     * none, setFilters gets only the new filter and the other filters are dropped. Example: {caps,
     * length 20} becomes {caps, length maxLength}.
     */
    private void replaceLengthFilter(EditText editText, InputFilter.LengthFilter newLengthFilter) {
        final InputFilter[] filters =  editText.getFilters();
        if (filters == null || filters.length==0) {
            editText.setFilters(new InputFilter[] {newLengthFilter});
        } else {
            boolean replaced = false;
            for (int i=0; i<filters.length; i++) {
                if (filters[i] instanceof InputFilter.LengthFilter) {
                    filters[i] = newLengthFilter;
                    replaced = true;
                }
            }
            if (replaced) {
                editText.setFilters(filters);
            } else {
                editText.setFilters(new InputFilter[] {newLengthFilter});
            }
        }
    }

    private void initViews() {
        inputView = (EditText) findViewById(R.id.input_edit);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        titleView = (TextView) findViewById(R.id.input_title);

        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        replaceLengthFilter(inputView, lengthFilter);

        inputView.addTextChangedListener(textWatcher);
        // Starts disabled because the watcher fires only on a change, so an empty field would
        // otherwise be confirmable.
        confirmButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }

                NetworkUtils.hideKeyboard(InputDialog.this.context, getCurrentFocus());
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the keyboard is hidden and the dialog dismissed, so it
                // can still read the typed text.
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }

                NetworkUtils.hideKeyboard(InputDialog.this.context, getCurrentFocus());
                dismiss();
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Valid only after onCreate, like the view setters below.
     */
    public String getInputText() {
        return inputView.getText().toString();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * Returns without effect when called before onCreate has found the field.
     */
    public void showKeyboard() {
        if (inputView == null) {
            return;
        }

        AndroidUtils.showSoftInput(inputView);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * text must be non-null. The cursor moves to the end of the new text, and the watcher updates
     * confirm.
     */
    public void setInputText(String text) {

        inputView.setText(text);
        inputView.setSelection(text.length());
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }


    /**
     * maxLength becomes the LengthFilter limit once the views are created in onCreate.
     */
    public InputDialog(Context context, int layoutStyle, int maxLength) {
        super(context, R.style.dialogTheme);

        this.context = context;
        this.layoutStyle = layoutStyle;
        this.maxLength = maxLength;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutStyle == 0) {
            setContentView(R.layout.dlg_input_layout0);
        } else if (layoutStyle == 1) {
            setContentView(R.layout.dlg_input_layout1);
        }

        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);

        initViews();
    }


    @Override
    public void show() {
        super.show();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);


        int mDisplayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int mDisplayHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        // Example: a 1080 x 2340 display gives 1080 x 0.75 = 810 pixels in either orientation. The
        // height follows the content.
        windowParams.width = (int) (Math.min(mDisplayWidth, mDisplayHeight) * 0.75);
        windowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowParams);
    }
}
