/*
 * A Dialog base that hides the soft keyboard from the focused text view before any dismissal,
 * sends hide() through that same dismissal, and logs each show and window focus change while
 * keeping the latest focus state.
 */
package com.torsavel.mobile.component.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.torsavel.mobile.utils.Logger;

public class BaseDialog  extends Dialog{

    // 显示时写入日志的 dialog 序号
    private int dialogIndex;

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    // dialog 窗口是否获取了焦点
    private boolean hasFocus;

    @Override
    public void dismiss() {
        // Only a focused TextView can own the keyboard here, and its window token is read before
        // super.dismiss() takes the window down.
        View v = getCurrentFocus();
        if(v instanceof  TextView) {

            InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        }
        super.dismiss();
    }

    @Override
    public void hide() {
        // hide() is routed to dismiss() so the keyboard is closed and the dialog torn down rather
        // than merely made invisible.
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.error( "BaseDialog","onWindowFocusChanged() hasFocus=" + hasFocus);
        this.hasFocus=hasFocus;

    }
    @Override
    public void show() {

        super.show();
        Logger.error( "BaseDialog","show dialog index=" + this.dialogIndex);


    }

}
