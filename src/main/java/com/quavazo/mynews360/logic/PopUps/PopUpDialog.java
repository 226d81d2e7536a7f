/*
 * Base class for the popups. Each dialog adds its inflated view to a shared wrapper ViewGroup in
 * the activity and shows a shared curtain view behind it. Subclasses inflate a layout, register a
 * curtain callback, then call create, and callers use show, hide and destroy. Several dialogs can
 * sit in the wrapper at once, so the curtain and wrapper are hidden only when no child of the
 * wrapper remains visible.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Utils;

public abstract class PopUpDialog {
    private static final String TAG = "==PopUpDialog==";

    protected Activity _activityContext = null;
    private ViewGroup _dialogWrapper = null;
    private View _blackoutCurtain = null;
    private View _addedView = null;
    private CurtainClickPopUpCallback _callback = null;

    /**
     * Prevents construction without an activity.
     */
    private PopUpDialog() { }

    protected PopUpDialog(final Activity activityContext) {
        _activityContext = activityContext;
    }

    protected void create(final View addedView) {
        _dialogWrapper = (ViewGroup)_activityContext.findViewById(R.id.popUpDialog);
        _blackoutCurtain = _activityContext.findViewById(R.id.blackoutCurtain);

        // If the activity lacks either view, create returns with _addedView unset. Later calls to
        // show, hide and destroy then fail inside their try blocks and only log the error.
        if (_dialogWrapper == null || _blackoutCurtain == null) {
            return;
        }

        _addedView = addedView;

        // The curtain is shared, and setOnClickListener replaces any earlier listener, so the most
        // recently created dialog receives the curtain clicks.
        _blackoutCurtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (_callback != null) {
                    try {
                        _callback.onClick();
                    } catch (Exception ex) {
                        Utils.log_e(TAG, "Invalid onClick callback method. e: " + ex.getMessage(), false);
                    }
                }
            }
        });

        try {
            _dialogWrapper.addView(_addedView);
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to add view to activity e: " + ex.getMessage(), false);
        }
    }

    protected void setCallback(final CurtainClickPopUpCallback callback) {
        _callback = callback;
    }

    /**
     * Clears the callback so that this dialog no longer reacts to curtain clicks once its view is
     * removed.
     */
    protected void destroy() {
        try {
            _dialogWrapper.removeView(_addedView);
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to remove view from activity e: " + ex.getMessage(), false);
        }

        _callback = null;
    }

    public void show() {
        try {
            _dialogWrapper.setVisibility(View.VISIBLE);
            _addedView.setVisibility(View.VISIBLE);
            _blackoutCurtain.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to show view e: " + ex.getMessage(), false);
        }
    }

    private int getVisibleCount() {
        int visibleCount = 0;

        for (int i = 0; i < _dialogWrapper.getChildCount(); ++i) {
            if (_dialogWrapper.getChildAt(i).getVisibility() == View.VISIBLE) {
                ++visibleCount;
            }
        }

        return visibleCount;
    }

    public void hide() {
        try {
            _addedView.setVisibility(View.GONE);

            // With two dialogs visible, hiding one leaves a count of 1 and keeps the curtain.
            // Hiding the second drops the count to 0 and hides both the curtain and the wrapper.
            if (getVisibleCount() < 1) {
                _blackoutCurtain.setVisibility(View.GONE);
                _dialogWrapper.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to hide view e: " + ex.getMessage(), false);
        }
    }

    protected interface CurtainClickPopUpCallback {
        void onClick();
    }
}
