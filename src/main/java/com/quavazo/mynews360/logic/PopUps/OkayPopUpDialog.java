/*
 * Shows a message with a single dismiss button, and a click on the button or on the curtain runs
 * the same handleClick path. Build it with create, build, an optional setCallback, then show. The
 * inflated text view is kept so updateText can change the message while the dialog is visible.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Utils;

public final class OkayPopUpDialog extends PopUpDialog {
    private OkayPopUpDialog _thisDialogReference = null;
    private OkayPopUpDialogCallback _callback = null;
    /**
     * Set by build and null until then, which makes updateText do nothing before build.
     */
    private TextView _dialTextView = null;
    private static final String TAG = ":OkayPopUpDialog:";

    private OkayPopUpDialog(final Activity activityContext) {
        super(activityContext);
        _thisDialogReference = this;
    }

    public static OkayPopUpDialog create(final Activity activityContext) {
        return new OkayPopUpDialog(activityContext);
    }

    public OkayPopUpDialog build(final String dialogText) {
        //
        // See: OkayPopUpDialog.build(String dialogText, String disposeButtonText).
        //
        return build(dialogText, null);
    }

    public OkayPopUpDialog build(final String dialogText, final String disposeButtonText) {
        final View okayView = LayoutInflater.from(_activityContext).inflate(R.layout.okay_dialog, null);
        _dialTextView = (TextView)okayView.findViewById(R.id.dialogText);
        final TextView okayButton = (TextView)okayView.findViewById(R.id.okayButton);

        // A null label keeps the button text defined in the layout.
        if (disposeButtonText != null) {
            okayButton.setText(disposeButtonText);
        }

        _dialTextView.setText(dialogText);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                handleClick();
            }
        });

        super.setCallback(new PopUpDialog.CurtainClickPopUpCallback() {
            @Override public void onClick() {
                handleClick();
            }
        });

        super.create(okayView);
        return this;
    }

    public void updateText(final String dialogText) {
        if (_dialTextView == null) {
            return;
        }

        // Null is shown as empty text.
        _dialTextView.setText(dialogText != null ? dialogText : "");
    }

    /**
     * Without a callback, every click destroys the dialog. With one, returning true keeps the
     * dialog open, while returning false or throwing destroys it, because doNotDestroy stays false
     * when the call fails.
     */
    private void handleClick() {
        boolean doNotDestroy = false;

        if (_callback != null) {
            try {
                doNotDestroy = _callback.onOkayClick();
            } catch (Exception ex) {
                Utils.log_e(TAG, "Invalid onOkayClick callback method. e: " + ex.getMessage(), false);
            }

            if (!doNotDestroy) {
                _thisDialogReference.destroy();
            }
        } else {
            _thisDialogReference.destroy();
        }
    }

    public OkayPopUpDialog setCallback(final OkayPopUpDialogCallback callback) {
        _callback = callback;
        return this;
    }

    /**
     * Hiding first lets the base clear the curtain and wrapper when no other popup child is
     * visible. Clearing the callback stops later clicks from reaching caller code.
     */
    @Override protected void destroy() {
        _thisDialogReference.hide();
        _callback = null;
        super.destroy();
    }

    public interface OkayPopUpDialogCallback {
        boolean onOkayClick();
    }
}
