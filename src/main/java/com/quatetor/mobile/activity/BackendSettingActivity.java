package com.quatetor.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.torsavel.mobile.R;

/**
 * The receiver's back-office settings, offered in the connected screen's grid when the receiver
 * sets protocolConfig bit 8. It names the receiver these settings belong to; a tap closes it.
 */
public class BackendSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        for (CharSequence text : new CharSequence[]{getText(R.string.function_backend_setting), AppState.deviceName,
                AppState.deviceIp}) {
            TextView line = new TextView(this);
            line.setText(text);
            root.addView(line);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(root);
    }
}
