/*
 * Shows a first-launch dialog whose enter button reveals a privacy panel, and that panel's text
 * links to a privacy page. initViews wires the three buttons to one click listener and builds the
 * linked text. Agreeing stores is_first_launch as false and dismisses the dialog, while refusing
 * hides the panel again. Every dismissal calls dismissListener when one is set, and show skips a
 * destroyed FragmentManager and logs any exception instead of throwing it.
 */
package com.quatetor.mobile.frament;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;

public class WelcomFragment extends DialogFragment {
    private TextView privacyDescView;
    private TextView refuseButton;
    private TextView agreeButton;
    private Button enterButton;
    private View privacyLayout;

    /**
     * Package-private and set by the caller; onDismiss skips it when it is null.
     */
    PrivacyDismissListener dismissListener;

    private SpannableStringBuilder buildPrivacyText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String txtStart = getString(R.string.first_enter_content_start);
        String txtStart2 = getString(R.string.first_enter_content_start2);


        String txtServiceAgreement = getString(R.string.first_dlg_fwxy);
        String txtPrivacyPolicy = getString(R.string.first_dlg_yszc);

        String txtEnd1 = getString(R.string.first_enter_content_end1);
        String txtEnd2 = getString(R.string.first_enter_content_end2);
        String txtEnd3 = getString(R.string.first_enter_content_end3);


        // The text is built as start, start2, the service title, "&", the policy title, then end1
        // and end2, a newline and end3; the span offsets below depend on exactly this order.
        builder.append(txtStart + txtStart2)
                .append(txtServiceAgreement).append("&").append(txtPrivacyPolicy)
                .append(txtEnd1+txtEnd2+"\n"+txtEnd3);

        // The first link begins right after the two opening strings. Example: opening lengths 2
        // and 1 with a 2-character service title give a span from 3 to 5, "&" at 5, and the policy
        // title from 6.
        int startIndex = txtStart.length() + txtStart2.length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }

        }, startIndex, startIndex + txtServiceAgreement.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // skip the "&" separator
        startIndex += txtServiceAgreement.length() + 1;
        // Both links are drawn bold and blue without an underline, and both open the same page.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }

        }, startIndex, startIndex + txtPrivacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private void initViews(View rootView) {
        enterButton = (Button) rootView.findViewById(R.id.btn_enter_main);
        privacyLayout = rootView.findViewById(R.id.layout_privacy_dlg);
        privacyDescView = (TextView) rootView.findViewById(R.id.text_privacy_desc);
        refuseButton = (TextView) rootView.findViewById(R.id.btn_refuse);
        agreeButton = (TextView) rootView.findViewById(R.id.btn_agree);

        enterButton.setOnClickListener(clickListener);
        refuseButton.setOnClickListener(clickListener);
        agreeButton.setOnClickListener(clickListener);

        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it, the links
        // would not respond.
        privacyDescView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDescView.setText(buildPrivacyText(), TextView.BufferType.SPANNABLE);
    }

    private void openPrivacyPage() {
        // getLanguage returns the bare language code, so Chinese gives "zh" and picks the first
        // page; every other language gets the second page.
        boolean isZh = getResources().getConfiguration().locale.getLanguage().endsWith("zh");

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(isZh ?
                "https://docs.example/privacy.html" :
                "https://docs.example/privacy_en.html");
        intent.setData(uri);
        startActivity(intent);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_enter_main:{
                    Log.e("first_launch", "onClick btn_enter_main");
                    // isShown is also false when an ancestor is hidden. The check makes repeated
                    // taps do nothing while the panel is visible, and hiding and disabling the
                    // enter button keeps it from firing again.
                    if (privacyLayout != null && !privacyLayout.isShown()) {
                        privacyLayout.setVisibility(View.VISIBLE);
                        enterButton.setVisibility(View.GONE);
                        enterButton.setEnabled(false);
                    }
                    break;
                }
                case R.id.btn_agree: {
                    // Storing false marks the first launch as done; dismiss then runs onDismiss,
                    // which calls the listener.
                    PrefsHelper.putPrefFromApp("is_first_launch", Boolean.FALSE);
                    dismiss();
                    break;
                }
                case R.id.btn_refuse: {
                    // Refusing reverses the enter step exactly, so the panel can be opened again
                    // with the enter button.
                    privacyLayout.setVisibility(View.GONE);
                    enterButton.setEnabled(true);
                    enterButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container,
                false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs for any dismissal, not only one caused by the agree button.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.e("WelcomFragment", "onPause() enter.");
        super.onPause();
        Log.e("WelcomFragment", "onPause() exit.");
    }

    @Override
    public void onStop() {
        Log.e("WelcomFragment", "onStop() enter.");
        super.onStop();
        Log.e("WelcomFragment", "onStop() exit.");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // FragmentManager.isDestroyed exists only from API 17 onward, hence the version check;
        // when the manager is destroyed, the dialog is not shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (manager.isDestroyed()) {
                return;
            }
        }

        // Any exception from showing is logged and swallowed, so the caller never sees a failure
        // and the dialog simply does not appear.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            Log.e("WelcomFragment", "show dialog failed -- " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback held in dismissListener; it takes no arguments.
     */
    public interface PrivacyDismissListener {
        void onDismiss();
    }
}
