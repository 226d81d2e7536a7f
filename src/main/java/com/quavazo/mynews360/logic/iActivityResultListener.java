package com.quavazo.mynews360.logic;

import android.content.Intent;

/**
 * Listen for the result of an activity being invoked.
 */
public interface iActivityResultListener {
    /**
     * Called when an activity launched for a result exits.
     *   @param requestCode The integer request code originally supplied to
     *                     startActivityForResult(), allowing you to identify
     *                     who this result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent extras).
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
