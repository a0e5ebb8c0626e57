/*
 * Turns the phone's soft keyboard into a text and key source for the remote side. Characters typed
 * into feedbackText are forwarded through RemoteControl as they are appended. Delete presses and
 * editor actions are sent as remote key codes. onCreate wires the listeners and, 200 ms later,
 * focuses the field and asks for the soft keyboard. finish hides the keyboard before closing, so
 * the back arrow and an intercepted back key both leave through the same path.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.bus.RemoteControl;

import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.common.BaseActivity;
import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.FadingTextView;

public final class KeyboardActivity extends BaseActivity {
    String tag = "KeyboardActivity";
    private FadingTextView     feedbackText;
    private ImageView          backButton;

    /**
     * Does nothing when no view in the activity has focus, because the window token is taken from
     * the focused view.
     */
    public static void hideKeyboard(final Activity act) {
        final View view = act.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only str is forwarded, through sendInputText; type does not change what is sent.
     */
    public void sendContent(String str, int type) {
        Log.d(tag, "sendContent -- str = " + str);
        RemoteControl.getInstance().sendInputText(str);
    }

    @Override
    public void finish() {
        // Hiding runs before super.finish, while the focused view and its window token still
        // belong to a live window.
        hideKeyboard(this);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.black).statusBarAlpha(0.3f).barAlpha(0.3f).statusBarDarkFont(true).autoDarkModeEnable(true).autoStatusBarDarkModeEnable(true, 0.2f).fitsSystemWindows(true).statusBarColorTransform(R.color.black).init();
        setContentView(R.layout.activity_keyboard);

        feedbackText = findViewById(R.id.text_feedback_chars);
        backButton = findViewById(R.id.back_imageView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Log.d(tag, "on bakc clicked !!");
                finish();
            }
        });

        feedbackText.setInterceptor(new KeyEventInterceptor(this));
        feedbackText.addTextChangedListener(new InputWatcher());
        // The 200 ms delay pushes focusing and showing the keyboard past the end of onCreate.
        // Focus is requested first because showSoftInput is aimed at this view.
        feedbackText.postDelayed(new Runnable() {
            @Override
            public void run () {
                feedbackText.requestFocus();
                final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(feedbackText, 0);
            }
        }, 200);

        feedbackText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final int action = event.getAction();
                int currentKeyCode = 0;
                // 0 is the key-down action, so each delete press is forwarded once and its key-up
                // is ignored. Returning false leaves the event to the view, so the local text is
                // deleted as well.
                if (action == 0) {
                    currentKeyCode = keyCode;
                    if (currentKeyCode == KeyEvent.KEYCODE_DEL) {
                        Log.d(tag, "sendKeyCode -- KeyEvent.KEYCODE_DEL -- ACTION_DOWN");
                        RemoteControl.getInstance().sendRemoteKey(KeyEvent.KEYCODE_DEL);
                    }
                }
                return false;
            }
        });
        feedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Search, Send and IME_NULL all send the same remote key 68, and any other
                // action sends nothing. Returning false keeps the view's default action handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_NULL:
                        RemoteControl.getInstance().sendRemoteKey(68);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Forwards only text appended since the previous edit: beforeTextChanged records the old
     * length and afterTextChanged sends the tail past it. Example: "ab" becoming "abc" gives
     * lastLength 2 and sends "c", and pasting "xyz" after "ab" sends "xyz". Edits that keep or
     * shrink the length send nothing, and an emptied field is skipped.
     */
    class InputWatcher implements TextWatcher {
        int lastLength = 0; // var to store the text length
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lastLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String temp = s.toString();
            if (!TextUtils.isEmpty(temp)) {
                int now = temp.length();
                if(now > lastLength) {
                    String str = temp.substring(lastLength);
                    sendContent(str, 0);
                }
            }
        }
    }

    class KeyEventInterceptor implements FadingTextView.TextInterceptor {
        KeyboardActivity host;
        public KeyEventInterceptor(KeyboardActivity a) {
            host = a;
        }

        @Override
        public boolean onKeyIntercepted(int keyCode, KeyEvent event) {
            final int action = event.getAction();
            // Only the release of the back key closes the screen, which finish handles by hiding
            // the keyboard first. Both interceptor methods always return false.
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    host.finish();
                }
            }

            return false;
        }
        @Override
        public boolean onTextIntercepted(CharSequence text) {
            return false;
        }
    }
}
