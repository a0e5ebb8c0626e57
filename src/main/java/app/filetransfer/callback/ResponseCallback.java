/*
 * Single-method callback that receives a result code and optional data.
 */
package app.filetransfer.callback;

/**
 * 请求应答回调，code 为对方应答的结果码，或 1001、1003 等本地错误码
 */
public interface ResponseCallback {

    void onResult(int code, byte[] data);

}
