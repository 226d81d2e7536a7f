/*
 * Links a Facebook login result to the app's own sign-in. execute registers a callback on the
 * shared LoginManager; on success it asks the Graph API for the user's id, names and email. With a
 * usable email it starts Task at once; otherwise it opens RequestEmailActivity and starts Task
 * from that screen's completion listener. Task reports the start to the caller, runs
 * User.registerInWithFacebook in the background and passes its boolean result back on the main
 * thread. Cancel and errors go straight to the caller's callback.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.RequestEmailActivity;

import org.json.JSONObject;

public class FacebookHandler
{
    private static final String TAG = "==Facebook Handler==";

    private FacebookHandler()
    { }

    /**
     * Does not start a login itself; it only registers what happens when one finishes through this
     * CallbackManager.
     */
    public static void execute(final Activity parent, CallbackManager callbackManager, boolean isRegister, final IFacebookHandlerCallback callback)
    {
        // With a null parent or callback nothing is registered, and no result is ever reported.
        if(parent == null || callback == null)
            return;

        LoginManager manager = LoginManager.getInstance();
        // One message serves both flows; isRegister only picks the word "register" or "login"
        // inserted into the string resource.
        final String errorText =
                MyNewsApp.getReference().getString(R.string.facebook_login_error, isRegister ? "register" : "login");

        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Utils.log_d(TAG, "Access Token: " + loginResult.getAccessToken(), false);

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response)
                    {
                        // A null user, or one without an id, is treated as a failed login with the
                        // same generic message.
                        if(user == null)
                        {
                            callback.onError(errorText);
                            return;
                        }

                        Utils.log_d(TAG, user.toString(), false);

                        if(!user.has("id"))
                        {
                            callback.onError(errorText);
                            return;
                        }

                        try
                        {
                            final String facebookId = user.getString("id");
                            final String email = user.has("email") ? user.getString("email") : "";
                            // getString throws when first_name or last_name is missing; the catch
                            // below then reports errorText.
                            final String firstname = user.getString("first_name");
                            final String lastname = user.getString("last_name");

                            // A missing, blank or invalid email sends the user to enter one. The
                            // listener is set statically on the activity's companion, so Task
                            // starts only when that screen reports an address.
                            if(email == null || email.trim().length() == 0 || !Utils.isValidEmail(email.trim()))
                            {
                                ActivityLauncher.launchWithBackstack(parent, RequestEmailActivity.class);
                                RequestEmailActivity.Companion.setOnCompleteListener(new RequestEmailActivity.OnEmailComplete() {
                                    @Override
                                    public void done(String email) {
                                        Task task = new Task(facebookId, email, firstname, lastname, callback);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });

                                // No Task runs until RequestEmailActivity calls done.
                                return;
                            }
                            else
                            {
                                Task task = new Task(facebookId, email, firstname, lastname, callback);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                        catch(Exception e)
                        {
                            callback.onError(errorText);
                        }
                    }
                });

                Bundle params = new Bundle();
                // These names must match the keys read in onCompleted above.
                params.putString("fields", "id,name,email,first_name,last_name");
                request.setParameters(params);
                request.executeAsync();
            }

            @Override
            public void onCancel()
            { callback.onCancel(); }

            @Override
            public void onError(FacebookException e)
            {
                // The Facebook message is appended to the localized text so the caller sees the
                // cause.
                callback.onError(errorText+": "+e.getMessage());
                Utils.log_e(TAG, "Facebook Error: " + e.getMessage(), false);
            }
        });
    }

    /**
     * Carries the collected profile into the app's registration call off the main thread. The
     * callback must be non-null, since onPreExecute and onPostExecute call it unchecked.
     */
    public static class Task extends AsyncTask<Void, Void, Boolean>
    {
        private String mFacebookId = "";
        private String mEmail = "";
        private String mFirstname = "";
        private String mLastname = "";
        private IFacebookHandlerCallback mCallback = null;

        public Task(String facebookId,
                    String email,
                    String firstname,
                    String lastname,
                    IFacebookHandlerCallback callback)
        {
            this.mFacebookId = facebookId;
            this.mEmail = email;
            this.mFirstname = firstname;
            this.mLastname = lastname;
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute()
        {
            mCallback.startAuthTask();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return User.registerInWithFacebook(mFacebookId, mEmail, mFirstname, mLastname);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Runs on the main thread with the value returned by User.registerInWithFacebook.
            mCallback.endAuthTask(success);
        }
    }
}
