/*
 * Gates the first launch on the user accepting the privacy terms. onCreate reads the
 * is_first_launch preference, defaulting to true; when it is false the screen goes straight to
 * MainActivity, otherwise it shows the welcome layout. The enter button reveals a privacy panel
 * whose text holds two clickable links, both opening the privacy page for the current language.
 * Agree stores false so later launches skip this screen and then opens the main screen, while
 * refuse only finishes, leaving the preference as it was.
 */
package com.quatetor.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    boolean isFirstLaunch = false;
    private Button enterButton;
    private View privacyDialog;
    private TextView privacyDesc;

    private TextView refuseButton;
    private TextView agreeButton;

    private SpannableStringBuilder buildPrivacyText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String start = getString(R.string.first_enter_content_start)+getString(R.string.first_enter_content_start2);
        String privacyAgreement = getString(R.string.first_dlg_fwxy);
        String privacyPolicy = getString(R.string.first_dlg_yszc);
        String endline = getString(R.string.first_enter_content_end1)+getString(R.string.first_enter_content_end2);
        String endline2="\n"+getString(R.string.first_enter_content_end3);
        // The append order fixes the span offsets below; changing any piece or its position means
        // recomputing both ranges.
        sb.append(start).append(privacyAgreement).append("&").append(privacyPolicy).append(endline+endline2);

        // The first link covers the agreement text right after the intro: if start has 10
        // characters and the agreement 4, the span is [10, 14), the "&" sits at 14 and the policy
        // link begins at 15.
        int agreementStart = start.length();
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                // Both links are drawn bold in opaque blue without underline; super applies the
                // default link styling first and these calls override it.
                ds.setColor(0xff0000ff);
                ds.setUnderlineText(false);
            }
        }, agreementStart, agreementStart+privacyAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // skip the "&" separator between the two links
        int policyStart = start.length() + privacyAgreement.length()+1;
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(0xff0000ff);
                ds.setUnderlineText(false);
            }
        }, policyStart, policyStart+privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so the keep-screen-on flag is in place before any content is
        // set on the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("WelcomeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        isFirstLaunch = PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE);
        if (isFirstLaunch) {
            setContentView(R.layout.fragment_welcome);
            initViews();
            initPrivacyText();
            setListeners();
        } else {

            gotoMain();
        }
    }

    /**
     * finish removes this screen from the back stack, so pressing back on the main screen does not
     * return here.
     */
    private void gotoMain() {
        Log.d("WelcomeActivity", "gotoMain : ClientApp.getInstance().isInitialized = "+ ClientApp.getInstance().tffInitialized);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void initPrivacyText() {
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not respond to
        // taps.
        privacyDesc.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDesc.setText(buildPrivacyText(), TextView.BufferType.SPANNABLE);
    }

    private void setListeners() {
        enterButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
    }

    private void initViews() {
        enterButton = findViewById(R.id.btn_enter_main);
        privacyDialog = findViewById(R.id.layout_privacy_dlg);
        privacyDesc = findViewById(R.id.text_privacy_desc);
        refuseButton = findViewById(R.id.btn_refuse);
        agreeButton = findViewById(R.id.btn_agree);
    }

    private void openPrivacyPage() {
        // Any language code ending in "zh" selects the Chinese page; every other locale gets the
        // English one.
        boolean isChinese = getResources().getConfiguration().locale.getLanguage().endsWith("zh");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
         String url="https://castapp.example/privacy_en.html";
        if (isChinese) {
                url = "https://castapp.example/privacy.html";
        }
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_enter_main) {
            Log.e("first_launch", "onClick btn_enter_main");
            // The panel is shown only when it is not already on screen; disabling the enter button
            // afterwards stops it from being pressed again.
            if (privacyDialog != null && !privacyDialog.isShown()) {
                privacyDialog.setVisibility(View.VISIBLE);
                enterButton.setEnabled(false);
            }
        } else if (id == R.id.btn_agree) {

            // Storing false before leaving makes the next onCreate go straight to the main screen.
            PrefsHelper.putPrefFromApp("is_first_launch", Boolean.FALSE);
            gotoMain();
        } else if (id == R.id.btn_refuse) {
            finish();
        }
    }
}
