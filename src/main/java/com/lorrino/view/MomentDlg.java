/*
 * A full-window dialog that stacks a given set of views in a FrameLayout. It dismisses itself when
 * it is detached from its window, unless a deliberate close was flagged through setCloseAction.
 */
package com.lorrino.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorrino.R;
import com.lorrino.provider.Lorrino;

import java.util.Map;

public class MomentDlg extends Dialog {

    private static final String TAG = MomentDlg.class.getSimpleName();

    private FrameLayout layout;
    /**
     * Set through setCloseAction before a deliberate close; while it is false, a detach from the
     * window dismisses the dialog.
     */
    private boolean isCloseAction = false;

    public MomentDlg(Context context, int themeResId) {
        super(context, themeResId);
    }

    public MomentDlg(Context context, Map<View, FrameLayout.LayoutParams> allViews) {
        super(context, R.style.DialogTheme);
        //setup the window

        layout = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        // Each view gets its own FrameLayout params; views added later draw above earlier ones,
        // following the map's iteration order.
        for(View v : allViews.keySet()){
            layout.addView(v, allViews.get(v));
        }

        setContentView(layout);
    }

    protected MomentDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setCloseAction(boolean action){
        this.isCloseAction = action;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detach without the close flag, such as after an orientation change, dismisses the
        // dialog rather than leaving it open.
        if(!isCloseAction) {
            if(Lorrino.DEBUG_LOG)
                Log.d(TAG, "Your dialog was detached from window due to orientation change. \nYou can see an error log from Android system that Activity has leaked window. \nDon't pay attention to this error - Lorrino SDK will close the dialog automatically and cleanup resources");

            dismiss();
        }

    }
}
