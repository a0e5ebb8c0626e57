/*
 * Creates toasts from the app's "toast_ui" layout when that resource exists, and otherwise falls
 * back to the platform toast. setText() then writes into the inflated layout's "text" view instead
 * of the default one.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.utils.ResourceHelper;

public class CustomToast extends Toast {
  private CustomToast(Context context) {
    super(context);
  }

  private View mNextView;

  public static Toast makeText(Context context, CharSequence text, int duration) {
    Toast result;
    // A zero layout id is treated as "no custom layout", and the code switches to the standard
    // toast.
    if (ResourceHelper.getLayoutResource("toast_ui") != 0){
      CustomToast toast = new CustomToast(context.getApplicationContext());
      result = toast;
      LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      toast.mNextView = inflate.inflate(ResourceHelper.getLayoutResource("toast_ui"), null);
      TextView tv = (TextView) toast.mNextView.findViewById(ResourceHelper.getIdResource("text"));
      // Appending "" turns a null text into the string "null" rather than failing.
      tv.setText(text + "");
      result.setView(toast.mNextView);
      // The custom toast sits at the bottom and the fallback toast in the centre, both with the
      // same 260-pixel vertical offset.
      result.setGravity(Gravity.BOTTOM, 0, 260);
      result.setDuration(duration);
    }else{
      result = Toast.makeText(context,text,duration);
      result.setGravity(Gravity.CENTER, 0, 260);
    }
    return result;
  }

  @Override
  public void setText(CharSequence s) {
    // Without an inflated custom view, the default Toast text handling applies.
    if (mNextView == null){
      super.setText(s);
    }else{
      TextView tv = (TextView) mNextView.findViewById(ResourceHelper.getIdResource("text"));
      Log.d("ToastUi",
          "setText() s=" + s + ", mNextView=" + mNextView + ", tv=" + tv);
      // A layout without a "text" id yields null, so the update is skipped instead of throwing.
      if (tv != null) {
        tv.setText(s);
      }
    }
  }
}
