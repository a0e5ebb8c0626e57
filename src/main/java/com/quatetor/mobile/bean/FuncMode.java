/*
 * Describes one function entry by its kind from FunctionEnum, a display label and an icon resource
 * id. Every entry starts disabled; the caller must set the public enabled flag to turn it on.
 */
package com.quatetor.mobile.bean;

public class FuncMode {
    public enum FunctionEnum {
        screen_mirror, // 远长同屏
        photo, // 相册图片
        media, // 相册视频
        document,// 文档资料
        server_screen, // 服务器屏幕
        remote,// 远程遥控

        microphone,// 麦克风
        snapshot,// 拍照功能
        speech,// 语音功能
        backend_setting,// 后台设置
        file_transfer,
    }

    public FunctionEnum function; // 功能类型

    public boolean enabled;
    public String label;

    public int iconResId;

    public FuncMode(FunctionEnum function, String label, int iconResId) {
        this.function = function;
        this.label = label;
        this.iconResId = iconResId;
        this.enabled = false;
    }

}
