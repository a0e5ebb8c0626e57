/*
 * Scans a single barcode with the ZXing embedded CompoundBarcodeView and returns its text to the
 * caller as the "result" extra with RESULT_OK. The camera view resumes in onResume and pauses in
 * onStop. The flashlight button toggles the torch and swaps its icon and label. The button is
 * hidden on devices without a camera flash.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.torsavel.mobile.R;

import java.util.List;

public class QrScanActivity extends Activity implements View.OnClickListener{
	private CompoundBarcodeView barcodeView;
	private ImageView backButton;
	private Button flashlightButton;
	private TextView flashlightText;
	/**
	 * Torch state. It decides what the next flashlight click does.
	 */
	private boolean flashlightOn = false;
	private int type;
	private BarcodeCallback scanCallback = new BarcodeCallback() {
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
		@Override
		public void barcodeResult(BarcodeResult result) {
			String barcodeResult;
			if (result != null) {
				barcodeResult = result.getText();
				Log.d("QrScanActivity", "barcodeResult : " + result.getText());
				Intent intent = new Intent();
				intent.putExtra("result", barcodeResult);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);
		Log.d("QrScanActivity", "--onCreate--");
		barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
		flashlightButton = (Button) findViewById(R.id.capture_flashlight);
		backButton = (ImageView) findViewById(R.id.iv_back);
		flashlightText = (TextView) findViewById(R.id.tv_flashlight);
		// decodeSingle delivers one result to the callback and then stops decoding.
		barcodeView.decodeSingle(scanCallback);
		Intent intent = new Intent();
		// Set up from a new empty Intent, so none of the caller's extras change the scanner
		// settings.
		barcodeView.initializeFromIntent(intent);
		type = getIntent().getIntExtra("type", 0);
		flashlightButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// Without a camera flash, the button and its label are both hidden.
		if (!hasFlashlight()) {
			flashlightButton.setVisibility(View.GONE);
			findViewById(R.id.tv_flashlight).setVisibility(View.GONE);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        Log.d("QrScanActivity", "--onPause--");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("QrScanActivity", "--onStop--");
        // Paused in onStop, not onPause, so the camera keeps running while the page is paused but
        // still visible.
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("QrScanActivity", "--onDestroy--");
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
	
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.capture_flashlight) {
            // Each click flips the torch and updates the background and text to match the new
            // state.
            if (!flashlightOn) {
                barcodeView.setTorchOn();
                flashlightButton.setBackgroundResource(R.drawable.scan_flashlight_pressed);
                flashlightText.setText(R.string.flashlight_off);
                flashlightOn = true;
            } else {
                barcodeView.setTorchOff();
                flashlightButton.setBackgroundResource(R.drawable.scan_flashlight_normal);
                flashlightText.setText(R.string.flashlight_on);
                flashlightOn = false;
            }
        } else if(view.getId() == R.id.iv_back) {
        	finish();
        }
    }
    
    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The barcode view gets each key first. The default handling runs only when it does not
		// consume the key.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
