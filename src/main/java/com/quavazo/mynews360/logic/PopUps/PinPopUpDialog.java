/*
 * Collects a numeric passcode in an edit field, mirrors its first four characters into four digit
 * views, and reports the result through PinPopUpDialogCallback. The OK button or the keyboard's
 * Enter/Done action runs go, which parses the text and calls onSubmitClick, then onComplete. The
 * cancel button and the curtain run cancelClick. show and hide also raise and lower the soft
 * keyboard, so build must run first to set _passCodeEdit. On both paths, onComplete returning true
 * keeps the dialog open.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Utils;

public class PinPopUpDialog extends PopUpDialog {
    private static final String TAG = ":PinPopDialog:";

    private PinPopUpDialog _thisDialogReference = this;
    private PinPopUpDialogCallback _callback;
    /**
     * Set in build and read by go, clearPassCode, show and hide.
     */
    private EditText _passCodeEdit;

    public enum ClickedItem {
        OKAY_BUTTON,
        CANCEL_BUTTON
    }

    private PinPopUpDialog(Activity activity) {
        super(activity);
    }

    public static PinPopUpDialog create(Activity activity) {
        return new PinPopUpDialog(activity);
    }

    public PinPopUpDialog build(String okayText) {
        return build(okayText, null, null);
    }

    public PinPopUpDialog build(String okayText, String okButtonText, String cancelButtonText) {
        View pinPopUpView = LayoutInflater.from(_activityContext).inflate(R.layout.pin_dialog, null);

        final TextView dialogText = (TextView) pinPopUpView.findViewById(R.id.dialogText);
        final TextView okayButton = (TextView) pinPopUpView.findViewById(R.id.okayButton);
        final TextView cancelButton = (TextView) pinPopUpView.findViewById(R.id.cancelButton);
        _passCodeEdit = (EditText) pinPopUpView.findViewById(R.id.passCode);
        final TextView one = (TextView) pinPopUpView.findViewById(R.id.codeDigit1);
        final TextView two = (TextView) pinPopUpView.findViewById(R.id.codeDigit2);
        final TextView three = (TextView) pinPopUpView.findViewById(R.id.codeDigit3);
        final TextView four = (TextView) pinPopUpView.findViewById(R.id.codeDigit4);

       // Null labels keep the button text defined in the layout.
       if (okButtonText != null) {
            okayButton.setText(okButtonText);
        }

        if (cancelButtonText != null) {
            cancelButton.setText(cancelButtonText);
        }

        dialogText.setText(okayText);
        
        super.setCallback(new PopUpDialog.CurtainClickPopUpCallback() {
            @Override
            public void onClick() {
                cancelClick();
            }
        });

        _passCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key or the IME Done action. Returning false leaves the
                // editor's default handling in place.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    go(_passCodeEdit.getText().toString());
                }

                return false;
            }
        });

        _passCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each of the four views shows the matching character, or "-" when the text is
                // shorter. For "12" the views read 1, 2, -, -, and characters past the fourth are
                // not shown.
                TextView finalView[] = {one, two, three, four};
                char[] characters = s.toString().toCharArray();
                
                for (int i = 0; i < finalView.length; i++) {
                    if (i >= characters.length) {
                        finalView[i].setText("-");
                    } else {
                        finalView[i].setText(String.valueOf(characters[i]));
                    }
                }
            }
        });

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(_passCodeEdit.getText().toString());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClick();
            }
        });

        super.create(pinPopUpView);
        return this;
    }

    /**
     * Empties the field, which also resets the digit views through the text watcher, and refocuses
     * it for another try. Does nothing before build.
     */
    public void clearPassCode() {
        if (_passCodeEdit == null) {
            return;
        }

        _passCodeEdit.setText("");
        _passCodeEdit.requestFocus();
    }

    /**
     * Calls onSubmitClick directly with values supplied by the caller, without parsing, without
     * onComplete and without closing the dialog. Exceptions thrown by the callback are not caught
     * here.
     */
    public void submit(String passValue, int passInt, int[] codeArray) {
        if (_callback != null) {
            _callback.onSubmitClick(passValue, passInt, codeArray);
        }
    }

    /**
     * With no callback, or when onComplete returns false or throws, the keyboard is hidden and the
     * dialog destroyed. Returning true keeps the dialog open. A throwing onCancelClick does not
     * stop onComplete from running.
     */
    private void cancelClick() {
        boolean dispose = false;

        if (_callback != null) {
            try {
                _callback.onCancelClick();
            } catch (Exception ex) {
                Utils.log_e(TAG, "Invalid onCancelClick callback method. e: " + ex.getMessage(), false);
            }

            try {
                dispose = _callback.onComplete(ClickedItem.CANCEL_BUTTON);
            } catch (Exception ex2) {
                Utils.log_e(TAG, "Invalid onComplete callback method. e: " + ex2.getMessage(), false);
            }
        }

        if (!dispose) {
            ((InputMethodManager) _activityContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_passCodeEdit.getWindowToken(), 0);
            _thisDialogReference.destroy();
        }
    }

    private void go(String input) {
        // Starts as true, so the dialog stays open when there is no callback, when
        // Utils.isNEW(input) is true, or when parsing fails.
        boolean dispose = true;

        if (_callback != null && !Utils.isNEW(input)) {
            try {
                // "0123" gives numInput 123 and inputArray [0,1,2,3]. Text that is not a plain
                // non-negative int fails: "12a", "-5" (the '-' character) and "99999999999"
                // (overflow) all throw, the outer catch logs the error, and neither callback
                // method runs.
                int numInput = Integer.parseInt(input);
                int[] inputArray = new int[input.length()];

                for (int j = 0; j < input.length(); j++) {
                    inputArray[j] = Integer.parseInt(Character.toString(input.charAt(j)));
                }

                try {
                    _callback.onSubmitClick(input, numInput, inputArray);
                } catch (Exception ex) {
                    Utils.log_e(TAG, "Invalid onSubmitClick callback method. e: " + ex.getMessage(), false);
                }

                // A throwing onComplete leaves dispose true, so the dialog stays open.
                try {
                    dispose = _callback.onComplete(ClickedItem.OKAY_BUTTON);
                } catch (Exception ex2) {
                    Utils.log_e(TAG, "Invalid onComplete callback method. e: " + ex2.getMessage(), false);
                }
            } catch (Exception ex3) {
                Utils.log_e(TAG, "Invalid onYesClick callback method. e: " + ex3.getMessage(), false);
            }
        }

        if (!dispose) {
            _thisDialogReference.destroy();
        }
    }

    public PinPopUpDialog setCallback(PinPopUpDialogCallback callback) {
        _callback = callback;
        return this;
    }

    public void show() {
        super.show();

        // Focus, selection and the keyboard request wait for the next global layout, so the field
        // is attached and laid out first. The listener removes itself before doing anything, so
        // this runs once per show.
        final ViewTreeObserver observer = _passCodeEdit.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeGlobalListener(_passCodeEdit, this);
                _passCodeEdit.requestFocus();
                _passCodeEdit.selectAll();
                ((InputMethodManager) _activityContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(_passCodeEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Also hides the soft keyboard, using the field's window token.
     */
    public void hide() {
        super.hide();
        ((InputMethodManager) _activityContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_passCodeEdit.getWindowToken(), 0);
    }

    /**
     * Goes through this class's hide, so the keyboard is closed as well as the view.
     */
    @Override
    protected void destroy() {
        _thisDialogReference.hide();
        _callback = null;
        super.destroy();
    }

    /**
     * The return value of onComplete decides closing: true keeps the dialog open, false destroys
     * it.
     */
    public interface PinPopUpDialogCallback {
        boolean onComplete(ClickedItem clickedItem);

        void onCancelClick();

        void onSubmitClick(String code, int digit, int[] array);
    }
}
