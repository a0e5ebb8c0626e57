/*
 * Collects a feedback text and then, on a background thread, gathers two named files from the
 * app's data directory. It copies them into the cache directory and posts them as a multipart form
 * to a fixed endpoint. It finishes by toasting success or a numbered failure code. copyFile and
 * getAppLogDirFiles are static helpers used by submitAppLog2; setInputFilter caps the input at 100
 * characters.
 */
package com.quatetor.mobile.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.BaseActivity;
import com.torsavel.mobile.R;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SubmitAppLogActivity extends BaseActivity {
    private EditText inputEdit;
    private TextView inputTitle;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView inputLength;
    private ImageView backImageView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_feedback);
        backImageView = (ImageView) findViewById(R.id.back_imageView);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        inputTitle = (TextView) findViewById(R.id.input_title);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        inputLength = (TextView) findViewById(R.id.input_length);
        cancelButton.setOnClickListener(this.clickListener);
        confirmButton.setOnClickListener(this.clickListener);
        backImageView.setOnClickListener(this.clickListener);
        setInputFilter(inputEdit, 100);
    }

    /**
     * Confirm hides the keyboard and rejects blank or whitespace-only input with a toast.
     * Otherwise it starts the upload on a new thread and finishes at once; the result toast is
     * posted later through runOnUiThread.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_cancel) {
                finish();
                NetworkUtils.hideKeyboard(SubmitAppLogActivity.this, SubmitAppLogActivity.this.getCurrentFocus());
            } else if (id == R.id.btn_confirm) {
                NetworkUtils.hideKeyboard(SubmitAppLogActivity.this, SubmitAppLogActivity.this.getCurrentFocus());
                if (SubmitAppLogActivity.this.inputEdit.getText() == null || SubmitAppLogActivity.this.inputEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(SubmitAppLogActivity.this, R.string.applog_input_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                final String input_str = SubmitAppLogActivity.this.inputEdit.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        Log.e("submit_tag", "SubmitAppLogDialogActivity.simpleBuilderDialog() before call submitAppLog() input_str=" + input_str);
                        SubmitAppLogActivity.this.submitAppLog2(input_str);
                    }
                }).start();
                finish();
            } else if (id == R.id.back_imageView) {
                finish();
            }
        }
    };

    /**
     * Returns 0 on success, 1 if the source is missing, 2 if it is not a regular file, 3 if it is
     * unreadable, and 4 if anything throws while copying. The target is overwritten, and both
     * streams close on every path.
     */
    public static int copyFile(String filePath, String targetFilePath) {
        int rstCode = 0;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                rstCode = 1;
            } else if (!file.isFile()) {
                rstCode = 2;
            } else if (!file.canRead()) {
                rstCode = 3;
            } else {
                try (FileInputStream fis = new FileInputStream(filePath);
                     FileOutputStream fos = new FileOutputStream(targetFilePath)) {
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while (-1 != (len = fis.read(buf))) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            rstCode = 4;
        }
        return rstCode;
    }

    /**
     * Walks the tree depth-first and appends absolute file paths to files.
     */
    public static void getAppLogDirFiles(File dir, List<String> files) {
        if (dir == null || !dir.exists() || dir.isFile()) {
            Log.e("SubmitAppLogDialog", "getAppLogDirFiles() failed dir=" + dir);
            return;
        }
        if (!dir.canRead()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isFile()) {
                String filePath = f.getAbsolutePath();
                // skip native libraries and files of 10 MB or more
                if (!filePath.toLowerCase().endsWith(".so") && f.length() < 10485760) {
                    Log.i("submit_tag", "getAppLogDirFiles() filePath=" + filePath);
                    files.add(filePath);
                }
            } else if (f.isDirectory() && !f.getAbsolutePath().equals(ClientApp.getInstance().getCacheDir().getAbsolutePath())) {
                getAppLogDirFiles(f, files);
            }
        }
    }

    /**
     * The custom filter runs before LengthFilter. It removes input that is exactly one space or
     * one newline, and cuts an insertion longer than len down to len characters; returning null
     * accepts the input unchanged. Example: typing " " is dropped, but pasting "a b" is kept.
     */
    public void setInputFilter(EditText edit, final int len) {
        edit.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (" ".equals(source) || "\n".equals(source)) {
                    return "";
                } else if (source.length() > len) {
                    Log.e("SubmitAppLogDialog", "source.length() > len, toast R.string.input_max_limit");
                    return source.subSequence(0, len);
                } else {
                    if (dest.length() == len && dstart == dend) {
                        Log.e("SubmitAppLogDialog", "dest.length() == len, toast R.string.input_max_limit");
                    }
                    return null;
                }
            }
        }, new InputFilter.LengthFilter(len)});
    }

    /**
     * Runs on a worker thread because the HTTP call blocks. rstCode ends as 0 on success, 1 for a
     * null response, 2 for a non-2xx status, 3 for an empty body, 4 for a JSON code other than 0
     * or 1, 5 for a body without an integer code, 6 for a timeout, 7 for other I/O errors and 8
     * for anything else.
     */
    public void submitAppLog2(final String input_str) {
        List<String> appLogFiles = new ArrayList();
        List<String> needUploadFiles = new ArrayList();
        int rstCode = 0;
        // Only the time of day goes into request_time, for example 143005.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        String absolutePath = ClientApp.getInstance().getCacheDir().getAbsolutePath();
        String deviceInfo = Build.BRAND + " " + Build.MODEL;
        String uploadUrl = "http://applog.example/AppLogMgr/upview.php?app_flavor=tranScreenMobile" + "&mac_addr=" + deviceInfo + "&request_time=" + timeFormat.format(Long.valueOf(System.currentTimeMillis()));
        Logger.warn("submit_tag", "submitAppLog() enter, input_str=" + input_str);
        Log.i("submit_tag", "submitAppLog() enter, url=" + uploadUrl);
        // Scans the parent of the files directory, which covers the app's whole data directory.
        getAppLogDirFiles(ClientApp.getInstance().getFilesDir().getParentFile(), appLogFiles);
        Log.i("submit_tag", "--------------------------- APP INFO STR -------------------------------------");
        Log.i("submit_tag", "--------------------------- APP INFO END -------------------------------------\n\n\n");
        int i = 0;
        while (i < appLogFiles.size()) {
            File original_log_file = new File(appLogFiles.get(i));
            if (original_log_file.exists()) {
                // Names match without regard to case; every other collected file is ignored. A
                // file whose copy fails is left out without notice.
                if (original_log_file.getName().equalsIgnoreCase("transcreenmobile.log") || original_log_file.getName().equalsIgnoreCase("TouPingTransmit.xml")) {
                    // copy into the cache dir before uploading
                    String tmpLogFile = absolutePath + "/" + original_log_file.getName();
                    int copyRst = copyFile(appLogFiles.get(i), tmpLogFile);
                    if (copyRst == 0) {
                        needUploadFiles.add(tmpLogFile);
                    }
                }
            }
            i++;
        }
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Connect, read and write each time out after 15 seconds.
        OkHttpClient client = okBuilder.connectTimeout(15, timeUnit).readTimeout(15, timeUnit).writeTimeout(15, timeUnit).build();
        MultipartBody.Builder mulBuilder = new MultipartBody.Builder();
        mulBuilder.setType(MultipartBody.FORM);
        int j = 0;
        while (j < needUploadFiles.size()) {
            File f = new File(needUploadFiles.get(j));
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), f);
            // Every file is sent under the same field name "upfile[]".
            mulBuilder.addFormDataPart("upfile[]", f.getName(), fileBody);
            j++;
        }
        RequestBody formBody = mulBuilder.build();
        Request request = new Request.Builder().url(uploadUrl).post(formBody).build();
        try {
            Log.e("submit_tag", "submitAppLog() before mOkHttpClient.newCall(request).execute()");

            Response response = client.newCall(request).execute();
            if (response == null) {
                rstCode = 1;
                Log.e("submit_tag", "submitAppLog() after mOkHttpClient.newCall(request).execute() failed, response == null" + ",rstCode=" + rstCode);
            } else if (response.isSuccessful()) {
                String body = response.body().string();
                if (body == null || body.length() == 0) {
                    rstCode = 3;
                    Log.e("submit_tag", "submitAppLog() after response.body().string() failed," + "responseStr == null || responseStr.length() == 0," + " rstCode=" + rstCode);
                } else {
                    int response_code = 4;
                    try {
                        int code = new JSONObject(body).getInt("code");
                        // Both 0 and 1 in the JSON reply count as success.
                        if (code == 0 || code == 1) {
                            response_code = 0;
                            rstCode = response_code;
                        } else {
                            response_code = 4;
                            rstCode = response_code;
                        }
                        Log.e("submit_tag", "submitAppLog() after response.body().string() ok, rstCode=" + rstCode + ",response_code=" + code);
                    } catch (Exception e) {
                        e.printStackTrace();
                        rstCode = 5;
                        Log.e("submit_tag", "submitAppLog() after response.body().string() failed," + " rstCode=" + rstCode + ",e=" + e.toString());
                    }
                }
            } else {
                // The body is closed here because the success path, which consumes it through
                // string(), never runs.
                response.close();
                rstCode = 2;
                Log.e("submit_tag", "submitAppLog() after mOkHttpClient.newCall(request).execute() failed," + "response.isSuccessful() is false," + "rstCode=" + rstCode);
            }


        } catch (SocketTimeoutException e) {
            rstCode = 6;
            e.printStackTrace();
            Log.e("submit_tag", "submitAppLog() call newCall() Exception,e2=" + e.toString());
        } catch (IOException e) {
            rstCode = 7;
            e.printStackTrace();
            Log.e("submit_tag", "submitAppLog() call newCall() Exception,e1=" + e.toString());
        } catch (Exception e) {
            rstCode = 8;
            e.printStackTrace();
            Log.e("submit_tag", "submitAppLog() call newCall() Exception,e3=" + e.toString());
        }
        // On failure the code is appended; for example, a timeout yields the failure text followed
        // by ",rstCode=6".
        String message = ClientApp.getInstance().getText(rstCode == 0 ? R.string.applog_submit_success : R.string.applog_submit_failed).toString();
        if (rstCode != 0) {
            message = message + ",rstCode=" + rstCode;
        }
        final String finalMessage = message;
            // A Toast must be shown from the UI thread, and this method runs on a worker thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SubmitAppLogActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
                }
            });
        Log.e("submit_tag", "submitAppLog() exit, rstCode=" + rstCode);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
