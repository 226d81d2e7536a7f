/*
 * Asks a yes/no question with two buttons plus the curtain, and each of the three reports a
 * different ClickedItem. Every click path calls the matching onYesClick, onNoClick or onOffClick,
 * then onComplete with that item, and destroys the dialog unless onComplete returns true. With no
 * callback set, clicks do nothing and the dialog stays up until it is destroyed. Use create,
 * build, setCallback, then show.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Utils;

public final class YesNoPopUpDialog extends PopUpDialog {
    private YesNoPopUpDialog _thisDialogReference = null;
    private YesNoPopUpDialogCallback _callback = null;
    private static final String TAG = ":YesNoDialog:";

    private YesNoPopUpDialog(final Activity activityContext) {
        super(activityContext);
        _thisDialogReference = this;
    }

    public static YesNoPopUpDialog create(final Activity activityContext) {
        return new YesNoPopUpDialog(activityContext);
    }

    public YesNoPopUpDialog build(final String okayText) {
        //
        // See: YesNoPopUpDialog.build(String okayText, String okButtonText, String cancelButtonText).
        //
        return build(okayText, null, null);
    }

    public YesNoPopUpDialog build(final String okayText, final String okButtonText, final String cancelButtonText) {
        final View yesNoPopUpView = LayoutInflater.from(_activityContext).inflate(R.layout.yes_no_dialog, null);

        final TextView dialogText = (TextView)yesNoPopUpView.findViewById(R.id.dialogText);
        final TextView okayButton = (TextView)yesNoPopUpView.findViewById(R.id.yesButton);
        final TextView cancelButton = (TextView)yesNoPopUpView.findViewById(R.id.noButton);

        // A null label keeps the button text defined in the layout.
        if (okButtonText != null) {
            okayButton.setText(okButtonText);
        }

        if (cancelButtonText != null) {
            cancelButton.setText(cancelButtonText);
        }

        // A click on the curtain is treated as a third answer, OFF_BUTTON, separate from No.
        super.setCallback(new PopUpDialog.CurtainClickPopUpCallback() {
            @Override public void onClick() {
                if (_callback != null) {
                    boolean doNotDestroy = false;

                    // Each callback call sits in its own try block, so a throwing onOffClick still
                    // lets onComplete run. If onComplete throws, doNotDestroy stays false and the
                    // dialog is destroyed.
                    try {
                        _callback.onOffClick();
                    } catch (Exception ex) {
                        Utils.log_e(TAG, "Invalid onOffClick callback method. e: " + ex.getMessage(), false);
                    }

                    try {
                        doNotDestroy = _callback.onComplete(ClickedItem.OFF_BUTTON);
                    } catch (Exception ex2) {
                        Utils.log_e(TAG, "Invalid onComplete callback method. e: " + ex2.getMessage(), false);
                    }

                    if (!doNotDestroy) {
                        _thisDialogReference.destroy();
                    }
                }
            }
        });

        dialogText.setText(okayText);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // A missing callback means the click is ignored and the dialog does not close.
                if (_callback != null) {
                    boolean doNotDestroy = false;

                    try {
                        _callback.onYesClick();
                    } catch (Exception ex) {
                        Utils.log_e(TAG, "Invalid onYesClick callback method. e: " + ex.getMessage(), false);
                    }

                    try {
                        // Example: onYesClick runs, onComplete(YES_BUTTON) returns true, and the
                        // dialog stays visible for another answer. Returning false hides and
                        // removes it.
                        doNotDestroy = _callback.onComplete(ClickedItem.YES_BUTTON);
                    } catch (Exception ex2) {
                        Utils.log_e(TAG, "Invalid onComplete callback method. e: " + ex2.getMessage(), false);
                    }

                    if (!doNotDestroy) {
                        _thisDialogReference.destroy();
                    }
                }
            }
        });

        // Follows the same sequence as the yes button, using onNoClick and NO_BUTTON.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (_callback != null) {
                    boolean doNotDestroy = false;

                    try {
                        _callback.onNoClick();
                    } catch (Exception ex) {
                        Utils.log_e(TAG, "Invalid onNoClick callback method. e: " + ex.getMessage(), false);
                    }

                    try {
                        doNotDestroy = _callback.onComplete(ClickedItem.NO_BUTTON);
                    } catch (Exception ex2) {
                        Utils.log_e(TAG, "Invalid onComplete callback method. e: " + ex2.getMessage(), false);
                    }

                    if (!doNotDestroy) {
                        _thisDialogReference.destroy();
                    }
                }
            }
        });

        super.create(yesNoPopUpView);
        return this;
    }

    public YesNoPopUpDialog setCallback(final YesNoPopUpDialogCallback callback) {
        _callback = callback;
        return this;
    }

    /**
     * Hides first so the shared curtain is dropped when nothing else is visible. Then it clears
     * the callback so that stray clicks find no target, before the base removes the view.
     */
    @Override protected void destroy() {
        _thisDialogReference.hide();
        _callback = null;
        super.destroy();
    }

    /**
     * onComplete is called after the matching click method on every path, and returning true keeps
     * the dialog open.
     */
    public interface YesNoPopUpDialogCallback {
        void onYesClick();
        void onNoClick();
        void onOffClick();
        boolean onComplete(final ClickedItem clickedItem);
    }

    /**
     * Identifies which control answered the dialog; the value is passed to onComplete.
     */
    public enum ClickedItem
    {
        YES_BUTTON,
        NO_BUTTON,
        OFF_BUTTON
    }
}
