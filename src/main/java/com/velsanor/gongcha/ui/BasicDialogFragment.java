/*
 * Base framework dialog fragment shown as an untitled, translucent full-screen window without
 * animation. It tracks whether it is on screen and runs an optional listener after every dismiss
 * call.
 */
package com.velsanor.gongcha.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.WindowManager;

import com.velsanor.gongcha.R;

public class BasicDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    /**
     * Set to true in onResume and reset only by dismiss; onPause leaves it unchanged.
     */
    private boolean showing = false;

    @Override
    public void onResume() {
        super.onResume();

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        // Clearing both flags lets the dialog window take focus and interact with the input
        // method.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        showing = true;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void dismiss() {
        showing = false;
        // Exceptions from super.dismiss are swallowed so the listener still runs; SplashActivity
        // relies on that callback to move on to MainActivity.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    OnDismissListener onDismissListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
