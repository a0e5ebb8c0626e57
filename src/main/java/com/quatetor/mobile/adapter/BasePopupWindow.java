/*
 * Base for popup windows built over a list of items. The constructor stores the anchor, its
 * context and the list, and passes any extra arguments to handleArgs. It then makes the window
 * dismiss on outside touches, and finally calls initViews, bindEvents and initData in that order.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

public abstract class BasePopupWindow<T> extends PopupWindow {
    protected Context context;
    protected List<T> items;
    protected View anchorView;


    public BasePopupWindow(View anchor, int width, int height, boolean focusable, List<T> dataList) {
        this(anchor, width, height, focusable, dataList, new Object[0]);
    }

    /**
     * Searches the anchor view's hierarchy, not the popup's content.
     */
    public View findViewById(int id) {
        return this.anchorView.findViewById(id);
    }

    /**
     * The abstract hooks run inside this super constructor, before subclass field initializers
     * run, so an initializer on a subclass field overwrites whatever a hook stored in that field.
     */
    public BasePopupWindow(View anchor, int width, int height, boolean focusable, List<T> dataList,
                           Object... args) {
        super(anchor, width, height, focusable);
        anchorView = anchor;
        context = anchorView.getContext();
        if (dataList != null) {
            items = dataList;
        }
        if (args != null && args.length > 0) {
            handleArgs(args);
        }
        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setOutsideTouchable(true);
        // Only events whose action equals 4 dismiss the window and are consumed. All others return
        // false and go on to normal handling.
        setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != 4) {
                    return false;
                }
                dismiss();
                return true;
            }
        });
        initViews();
        bindEvents();
        initData();
    }

    protected abstract void handleArgs(Object... objArr);

    public abstract void initData();

    public abstract void bindEvents();

    public abstract void initViews();
}
