/*
 * Builds a ListView of scan results in onCreate, leaving out entries with an empty SSID. A tap
 * closes this dialog and opens an InputDialog titled with the network name. Confirming it passes
 * the name and the typed text to the listener, if one is set.
 */
package com.quatetor.mobile.dialog;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatetor.mobile.util.WifiAdmin;
import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.dialog.BaseDialog;
import com.torsavel.mobile.ui.adapter.ViewHolder;
import com.torsavel.mobile.ui.adapter.ViewHolderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks in range; picking one asks for its password, then hands both to the
 * listener.
 */
public class WifiListDialog extends BaseDialog {

    public interface WifiSelectListener {
        void onWifiSelected(String ssid, String password);
    }

    private WifiSelectListener selectListener;
    private final List<ScanResult> scanResults = new ArrayList<>();

    public WifiListDialog(Context context) {
        super(context, R.style.dialogTheme);
    }

    public void setSelectListener(WifiSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filtering before the adapter is built keeps list positions equal to indices in
        // scanResults, which the click handler relies on; the list has no header views to shift
        // them.
        for (ScanResult result : new WifiAdmin(getContext()).getWifiList2()) {
            if (!TextUtils.isEmpty(result.SSID)) {
                scanResults.add(result);
            }
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ViewHolderAdapter<ScanResult>(getContext(), scanResults, R.layout.item_wifi_list) {
            @Override
            public void convert(ViewHolder holder, ScanResult scanResult) {
                holder.setText(R.id.tvIP, scanResult.SSID);
                // The shared row layout's select icon and save label are hidden here.
                holder.findView(R.id.img_ip_select).setVisibility(View.GONE);
                holder.findView(R.id.txt_save).setVisibility(View.GONE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list closes first, so only the password dialog stays on screen.
                dismiss();
                askPassword(scanResults.get(position).SSID);
            }
        });
        setContentView(listView);
    }

    private void askPassword(final String ssid) {
        final InputDialog inputDialog = new InputDialog(getContext(), 0, 20);
        // show() runs the dialog's onCreate, so the title and keyboard calls come after it.
        inputDialog.show();
        inputDialog.setTitleText(ssid);
        inputDialog.showKeyboard();
        inputDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, confirming does nothing in this class.
                if (selectListener != null) {
                    selectListener.onWifiSelected(ssid, inputDialog.getInputText());
                }
            }
        });
    }
}
