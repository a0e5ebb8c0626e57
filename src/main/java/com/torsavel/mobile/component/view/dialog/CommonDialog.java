/*
 * A two-button confirm dialog built from one inflated layout: the constructors inflate and bind
 * the title, message and button views, the setters mostly store texts in fields, and show() copies
 * those fields into the views before the window appears. onCreate sets the content view and sizes
 * the window to a fixed width or to the larger of 45% of the screen and 300dp. By default either
 * button just dismisses, and back presses reach an optional BackPressListener after the default
 * handling.
 */
package com.torsavel.mobile.component.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resource.IdRes;
import app.resource.LayoutRes;
import app.resource.StyleRes;

public class CommonDialog extends BaseDialog implements View.OnClickListener{

	private Context context;
	private View contentView;

	private TextView titleView;
	private CharSequence title;

	private int widthPercent = 50;
	private TextView messageView;
	private CharSequence message;
	private TextView cancelButton;
	private CharSequence cancelText;
	private View bodyDivider;
	private TextView okButton;
	private CharSequence okText;
	private LinearLayout buttonContainer;

	private LinearLayout subviewLayout;
	/**
	 * Field initializers run after the Dialog constructor, so getWindow() already exists here;
	 * updateWindowWidth writes its width into this same object.
	 */
	WindowManager.LayoutParams windowParams = getWindow().getAttributes();
	Display display = getWindow().getWindowManager().getDefaultDisplay();

	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * -1 means no fixed width, so the width is derived from the screen instead.
	 */
	private int fixedWidth = -1;

	// 返回键的监听器
	BackPressListener listener;

	/**
	 * @param dipValue
	 *            dp尺寸
	 * 
	 * 将dp尺寸转换为px值并返回
	 */
	public static int dpToPx(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 1dp at density 1.5 gives
		// 2.0, so 2px.
		return (int) (dipValue * scale + 0.5f);
	}

	public CommonDialog(Context context) {
		this(context, StyleRes.dialogTheme);
		this.context = context;

	}

	public CommonDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
		// Views are inflated and bound here rather than in onCreate, so setters such as setMessage
		// can reach them before the first show.
		contentView = View.inflate(context, LayoutRes.dialog_common_layout, null);
		bindViews(contentView);
		setCanceledOnTouchOutside(false);

	}

	private void bindViews(View view) {
		titleView = (TextView) view.findViewById(IdRes.dialog_title);
		messageView = (TextView) view.findViewById(IdRes.dialog_message);
		bodyDivider = view.findViewById(IdRes.body_bottom_divider);
		buttonContainer = (LinearLayout) view
				.findViewById(IdRes.ll_btn_container);
		cancelButton = (TextView) view.findViewById(IdRes.dialog_cancel);
		okButton = (TextView) view.findViewById(IdRes.dialog_ok);

		subviewLayout = (LinearLayout) view.findViewById(IdRes.subview);

		// setOkListener and setCancelListener replace this default, so a custom listener must
		// dismiss the dialog itself if it should close.
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
		// Runs only once, on first creation, so later width changes are not reapplied.
		updateWindowWidth();
	}

	@Override
	public void setTitle(int resId) {
		title = context.getText(resId);
	}

	private void updateWindowWidth() {
		if (fixedWidth == -1) {
			// E.g. a 1080px screen gives 486px, while 300dp at density 3 is 900px, so the window
			// gets 900px.
			int widthPx = (int) (display.getWidth() * 0.45);
			int newDialogWidth = CommonDialog.dpToPx(context, 300);
			windowParams.width = widthPx > newDialogWidth ? widthPx
					: newDialogWidth;
		} else {
			windowParams.width = fixedWidth;
		}
	}

	public void setCancelText(int resId) {
		cancelText = context.getText(resId);
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
	}

	public void setOkText(int resId) {
		okText = context.getText(resId);
	}

	public void setMessage(String message) {
		this.message = message;
		// Unlike the other setters this updates the view at once; show() applies it again anyway.
		messageView.setText(message != null ? message : "");
	}

	public void setCancelListener(View.OnClickListener cancelListener) {
		cancelButton.setOnClickListener(cancelListener);
	}

	public void setOkListener(View.OnClickListener okListener) {
		okButton.setOnClickListener(okListener);
	}

	private void updateViews() {
		titleView.setText(title != null ? title : "");
		messageView.setText(message != null ? message : "");
		titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
		messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
		// A null stored text keeps whatever text the layout already gave the button.
		cancelButton.setText(cancelText == null ? cancelButton.getText()
				: cancelText);
		okButton.setText(okText == null ? okButton.getText() : okText);

		messageView.requestLayout();
	}

	@Override
	public void show() {
		// Views are refreshed before super.show(), so text set beforehand appears on this show.
		updateViews();
		super.show();
	}

	// 设置提示框的标题头
	public void setTitleText(String titleText) {
		this.title = titleText;
	}

	public interface BackPressListener {
		/**
		 * 当按下返回键的时候触发
		 */
		public void onBack();
	}

	@Override
	public void onBackPressed() {
		// The default handling, which cancels the dialog when it is cancelable, runs before the
		// listener is told.
		super.onBackPressed();

		// 如果实例对象不空,那么就触发里面的onBack方法
		if (listener != null) {
			listener.onBack();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.dialog_cancel) {
			dismiss();

		} else if (id == IdRes.dialog_ok) {
			dismiss();
		}
	}

}
