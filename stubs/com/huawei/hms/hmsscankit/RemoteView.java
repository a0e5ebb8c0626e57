/*
 * Stand-in for the Huawei scan kit's RemoteView (com.huawei.hms:scan, which no registry here serves):
 * the camera view that QrScanNewActivity embeds. The preview and the decoding are handed on to
 * zxing-android-embedded's BarcodeView, which decodes with zxing core; each code found goes to the
 * OnResultCallback as an HmsScan.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;

import java.util.Collections;

public class RemoteView extends FrameLayout {
    private final BarcodeView barcodeView;
    private OnResultCallback callback;

    private RemoteView(Context context, Rect boundingBox, int format) {
        super(context);
        barcodeView = new BarcodeView(context);
        if (boundingBox != null && boundingBox.width() > 0 && boundingBox.height() > 0) {
            barcodeView.setFramingRectSize(new Size(boundingBox.width(), boundingBox.height()));
        }
        if (format == HmsScanBase.QRCODE_SCAN_TYPE) {
            barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        }
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (callback != null) {
                    // Only the decoded text is carried over; the library's HmsScan also reports
                    // the code's format and position, which this stub leaves out.
                    callback.onResult(new HmsScan[]{new HmsScan(result.getText())});
                }
            }
        });
    }

    /**
     * Does nothing in this stub; the preview starts only in onResume through BarcodeView.
     */
    public void onStart() {
    }

    public void onResume() {
        barcodeView.resume();
    }

    public void onPause() {
        barcodeView.pause();
    }

    public void onStop() {
    }

    public void onDestroy() {
        barcodeView.stopDecoding();
    }

    public static class Builder {
        private Activity context;
        private Rect boundingBox;
        private int format;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, boundingBox, format);
        }
    }
}
