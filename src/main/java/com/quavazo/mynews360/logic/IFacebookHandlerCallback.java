/*
 * Declares callbacks reporting cancellation, an error message, and the start and end of an auth
 * task.
 */
package com.quavazo.mynews360.logic;

public interface IFacebookHandlerCallback {

    void onCancel();

    void onError(String error);

    void endAuthTask(boolean isSuccess);

    void startAuthTask();
}
