/*
 * Abstract DialogFragment for queued dialogs: subclasses build and bind the content view, and this
 * class handles frameless display, back key and dismissal. dismissWithResult plays an exit
 * animation on the content view and then calls finishDismiss, which removes the fragment and
 * notifies the DialogListener, then the ResultCallback, then onDismissed. The dismissing flag
 * makes dismissal one-shot per instance, and listeners are held weakly and cleared after they
 * fire. Priority drives compareTo and DialogManager's ordering.
 */
package com.quatetor.mobile.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torsavel.mobile.R;

import java.lang.ref.WeakReference;

/**
 * 对话框基类
 */

public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, Comparable<BaseDialogFragment> {

    /**
     * The creation time in milliseconds and the instance's identity keep tags of same-class instances
     * apart, even when two are created in the same millisecond.
     */
    protected final String defaultTag = getClass().getSimpleName() + System.currentTimeMillis()
            + "@" + Integer.toHexString(System.identityHashCode(this));
    protected View contentView;
    protected Window dialogWindow;
    /**
     * Set on the first dismissal and never cleared here, so later dismissWithResult, dismissNow
     * and back-key calls do nothing.
     */
    private volatile boolean dismissing;
    /**
     * Result last requested by dismissWithResult; dismissNow reuses it, and it defaults to true.
     */
    private volatile boolean dismissResult = true;

    /**
     * Weak, so this fragment does not keep the activity's callback alive; the owner must hold a
     * strong reference.
     */
    private WeakReference<ResultCallback> resultCallbackRef;
    /**
     * Compared by compareTo; a higher value sorts higher.
     */
    private int priority = DialogManager.LEVEL_DEFAULT;
    private boolean skipAnimation;
    private boolean backKeyLocked;
    @AnimRes
    private int enterAnimRes = R.anim.dialog_zoom_in;
    @AnimRes
    private int exitAnimRes = R.anim.dialog_zoom_out;
    private boolean cancelableOnTouchOutside;
    private boolean animated = false;
    private WeakReference<DialogListener> dialogListenerRef;

    protected abstract View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract void bindContentView(View contentView);

    protected void onBeforeDismiss() {

    }

    protected void onBackKeyPressed() {
    }

    protected void onBeforeShow() {

    }

    protected void onShown() {
    }

    protected void onDismissed() {
    }

    /**
     * Order matters: the fragment is removed, the DialogListener fires, and then the
     * ResultCallback fires; the ResultCallback may immediately show the next dialog.
     */
    final void finishDismiss(boolean result) {
        onBeforeDismiss();
        // Skips removal when not attached, while callbacks still run.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }

        if (dialogListenerRef != null) {
            DialogListener dialogListener = dialogListenerRef.get();
            if (dialogListener != null) {
                dialogListener.onDismiss();
            }
            dialogListenerRef = null;
        }
        // The reference is cleared after the call, so the result is delivered at most once.
        if (resultCallbackRef != null) {
            ResultCallback resultCallback = resultCallbackRef.get();
            if (resultCallback != null) {
                resultCallback.onResult(result);
            }
            resultCallbackRef = null;
        }
        onDismissed();
    }

    public void dismissWithResult(boolean result) {
        // A second call while an exit animation runs is ignored, keeping the first result.
        if (dismissing) {
            return;
        }
        dismissing = true;
        dismissResult = result;
        // Without animation, or with no view to animate, callbacks run synchronously before this
        // returns.
        if (skipAnimation) {
            finishDismiss(result);
        } else if (contentView != null) {
            Animation anim = AnimationUtils.loadAnimation(DialogManager.mAppContext, exitAnimRes);
            // Keeps the view in its end state until removal, so it does not flash back after the
            // animation.
            anim.setFillAfter(true);
            ExitAnimationListener animationListener = new ExitAnimationListener(this, result);
            anim.setAnimationListener(animationListener);
            contentView.startAnimation(anim);
        } else {
            finishDismiss(result);
        }
    }

    /**
     * Removes the window only: no callbacks, and dismissing stays false, so the dialog can be
     * shown again.
     */
    void dismissSilently() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    void dismissNow() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        // Uses the stored result, which is true unless dismissWithResult set another.
        finishDismiss(dismissResult);
    }

    @Override
    public final int compareTo(BaseDialogFragment other) {
        // A null other sorts below this; for example priorities 3 and 5 give -1.
        return other != null ? Integer.compare(priority, other.priority) : 1;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDismissing() {
        return dismissing;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No dialog exists in this state; the context chain is unwrapped to find the hosting
        // activity.
        if (getDialog() == null) {
            Context context = getContext();
            while ((context instanceof ContextWrapper) && !((context instanceof FragmentActivity))) {
                context = ((ContextWrapper) context).getBaseContext();
            }

            if (context instanceof FragmentActivity) {
                FragmentActivity act = (FragmentActivity) context;
                // The hosting activity is finished and super is skipped.
                act.finish();
                return;
            } else {
                // With no activity found, the fragment is shown as a plain view instead.
                setShowsDialog(false);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = createContentView(inflater, container, savedInstanceState);
        bindContentView(contentView);
        return contentView;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is always consumed; other keys fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyLocked) {
                return true;
            }
            if (dismissing) {
                return true;
            }
            DialogListener dialogListener;
            if (dialogListenerRef != null && (dialogListener = dialogListenerRef.get()) != null) {
                dialogListener.onCancel();
            }
            onBackKeyPressed();
            // Back counts as a positive result, so the activity's callback moves on to the next
            // dialog.
            dismissWithResult(true);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on each resume; the field defaults to false.
        getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
    }

    @Override
    public void onStart() {
        super.onStart();
        dialogWindow = getDialog().getWindow();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Routes key events to onKey so the back key is handled here.
        getDialog().setOnKeyListener(this);
    }

    void setResultCallback(ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallbackRef = new WeakReference<>(resultCallback);
        } else {
            resultCallbackRef = null;
        }
    }

    public void showSafely(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (TextUtils.isEmpty(tag)) {
                tag = defaultTag;
            }
            // Adds the fragment when neither it nor its tag is present in the manager, otherwise
            // just shows it, so one instance is never added twice.
            if (!isAdded() && fragmentManager.findFragmentByTag(tag) == null) {
                ft.add(this, tag);
            } else {
                ft.show(this);
            }
            ft.commitAllowingStateLoss();

            // Runs the commit now, so the fragment is attached before onShown and onShow run.
            fragmentManager.executePendingTransactions();

            onShown();

            DialogListener dialogListener;
            if (dialogListenerRef != null && (dialogListener = dialogListenerRef.get()) != null) {
                dialogListener.onShow();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
            // Always frameless, whatever style is requested.
            super.setupDialog(dialog, STYLE_NO_FRAME);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Returns silently instead of letting super.show throw after state has been saved.
        if (fragmentManager == null || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
            return;
        }
        super.show(fragmentManager, (TextUtils.isEmpty(tag) ? defaultTag : tag));
        onShown();
        DialogListener dialogListener;
        if (dialogListenerRef != null && (dialogListener = dialogListenerRef.get()) != null) {
            dialogListener.onShow();
        }
    }

    public interface DialogListener {
        void onShow();

        void onDismiss();

        void onCancel();
    }

    /**
     * Receives true for back or confirm and false for dismissals forced by the owner.
     */
    public interface ResultCallback {
        void onResult(boolean confirm);
    }

}
