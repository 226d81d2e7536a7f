/*
 * Shows a message in the activity's shared popup area, with no buttons; only a click on the
 * curtain can dismiss it. Use create, then build with the text, optionally isCancelable and
 * setCallback, then show from the base class. The cancelable flag and the callback are read only
 * when the curtain is clicked, so they may be set before or after build.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Utils;

public final class LoadingPopUpDialog extends PopUpDialog {
    private LoadingPopUpDialog _thisDialogReference = null;
    private LoadingPopUpCallback _callback = null;
    private boolean _cancelable = false;
    private static final String TAG = "==LoadingPopUpDialog==";

    private LoadingPopUpDialog(final Activity activityContext) {
        super(activityContext);
        _thisDialogReference = this;
    }

    public static LoadingPopUpDialog create(final Activity activityContext) {
        return new LoadingPopUpDialog(activityContext);
    }

    public LoadingPopUpDialog build(final String text) {
        final View loadingView = LayoutInflater.from(_activityContext).inflate(R.layout.loading_dialog, null);
        ((TextView)loadingView.findViewById(R.id.dialogText)).setText(text);

        super.setCallback(new PopUpDialog.CurtainClickPopUpCallback() {
            @Override public void onClick() {
                // The default comes from the flag: if the dialog is not cancelable and has no
                // callback, a curtain click leaves it up. A callback's return value replaces this
                // default, and returning true keeps the dialog open.
                boolean doNotDestroy = !_cancelable;

                if (_callback != null) {
                    try {
                        // If the callback throws, the flag-based default stays in force.
                        doNotDestroy = _callback.onCancelClick();
                    } catch (Exception ex) {
                        Utils.log_e(TAG, "Invalid onCancelClick callback method. e: " + ex.getMessage(), false);
                    }
                }

                if (!doNotDestroy) {
                    _thisDialogReference.destroy();
                }
            }
        });

        super.create(loadingView);
        return this;
    }

    public LoadingPopUpDialog isCancelable(final boolean cancelable) {
        _cancelable = cancelable;
        return this;
    }

    public LoadingPopUpDialog setCallback(final LoadingPopUpCallback callback) {
        _callback = callback;
        return this;
    }

    @Override protected void destroy() {
        _thisDialogReference.hide();
        _callback = null;
        super.destroy();
    }

    public interface LoadingPopUpCallback {
        boolean onCancelClick();
    }
}
