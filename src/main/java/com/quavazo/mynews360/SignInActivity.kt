/*
 * Runs the sign-in screen: it reads a username or email and a password, checks them off the main
 * thread, and on success either opens the portal's start screen or reports to a one-shot listener.
 * AppMts flags decide whether the field asks for an email, and whether Facebook login and the
 * sign-up and benefits views appear. signIn disables the button and shows progress, showError puts
 * both back and shows a Snackbar, and completeSignIn finishes the activity. A caller may register
 * the listener in the companion before the screen starts. It is cleared after it reports success
 * or a back press.
 */
package com.quavazo.mynews360

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.FacebookHandler
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.IFacebookHandlerCallback
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInActivity : MyNewsActivity() {
    /**
     * Receives true when sign-in completes and false when the user backs out.
     */
    fun interface OnComplete {
        fun done(success: Boolean)
    }

    companion object {
        /**
         * Kept in the companion so it can be set before the activity exists. It is shared by every
         * instance and reset to null after one call, so a listener fires at most once.
         */
        private var onComplete: OnComplete? = null
        fun setOnCompleteListener(onCompleteListener: OnComplete?) {
            onComplete = onCompleteListener
        }
    }

    override fun getTrackingName(): GTracker =
        GTracker.for360(Tracking.Name360.SIGN_IN)

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var signInButton: Button
    private lateinit var logInProgress: ProgressBar
    /**
     * Created only when Facebook login is enabled and stays null otherwise, which is why
     * onActivityResult uses a safe call.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.activity_sign_in)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        signInButton = findViewById(R.id.signInButton)
        logInProgress = findViewById(R.id.logInProgress)
        val signUp = findViewById<TextView>(R.id.signUp)
        val facebookLayout = findViewById<LinearLayout>(R.id.facebookLayout)
        val whyBeAMember = findViewById<TextView>(R.id.whyBeAMember)
        val memberBenefits = findViewById<LinearLayout>(R.id.memberBenefits)
        val forgotPassword = findViewById<TextView>(R.id.forgotPassword)

        // The forgot-password link is only made visible when a non-blank URL is configured. The
        // click handler reads the URL again rather than reusing this value.
        val url = MyNewsApp.getForgotPasswordUrl()
        if (url.isNotBlank()) {
            forgotPassword.visibility = View.VISIBLE
        }

        if (AppMts.isEnabled()) {
            username.setHint(R.string.Email)
            username.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled()) {
            val loginButton = LoginButton(this)
            loginButton.setPermissions("email")
            callbackManager = CallbackManager.Factory.create()
            FacebookHandler.execute(
                this,
                callbackManager,
                false,
                object : IFacebookHandlerCallback {
                    override fun startAuthTask() {
                    }

                    override fun endAuthTask(success: Boolean) {
                        if (success) {
                            completeSignIn()
                        } else {
                            // showError is a suspend function, so this callback starts a
                            // coroutine. showError switches to the main thread itself before
                            // touching views.
                            lifecycleScope.launch {
                                val error = getString(R.string.authentication_error)
                                showError(error)
                            }
                        }
                    }

                    override fun onError(errorMessage: String) {
                        Snackbar.make(findViewById(R.id.root), errorMessage, Snackbar.LENGTH_LONG)
                            .show()
                    }

                    override fun onCancel() {
                    }
                })
            facebookLayout.addView(loginButton)
            facebookLayout.visibility = View.VISIBLE
        }

        if (AppMts.isEnabled() && !AppMts.isCoverageOnly()) {
            signUp.visibility = View.VISIBLE
            signUp.setOnClickListener {
                ActivityLauncher.launchWithBackstack(this, SignUpActivity::class.java, null)
            }
            whyBeAMember.visibility = View.VISIBLE
            memberBenefits.visibility = View.VISIBLE
        }

        _hasAd = false

        // Enter, or an IME action of Done, Next or Go on the password field, submits the form.
        // Returning false leaves the event to the default handling.
        password.setOnEditorActionListener { _, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_GO
            ) {
                signIn()
            }
            false
        }

        signInButton.setOnClickListener {
            signIn()
        }

        forgotPassword.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        MyNewsApp.getForgotPasswordUrl()
                    )
                )
            )
        }
    }

    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    /**
     * Hands the result to the Facebook callback manager so its login flow can deliver an outcome.
     * This is guarded by the same flags that created the manager in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (AppMts.isEnabled() && AppMts.isFacebookLoginEnabled()) {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The button is disabled, its text is cleared and progress is shown to block repeat submits.
     * The field text is read here on the main thread, before the work moves to the IO dispatcher.
     */
    private fun signIn() {
        signInButton.isEnabled = false
        signInButton.text = ""
        logInProgress.visibility = View.VISIBLE
        val userNameStr = username.text.toString()
        val passWord = password.text.toString()

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Blank input fails at once without calling User.signIn. Both failure paths pick
                // the email or username message with the same AppMts check that set the field
                // hint.
                if (userNameStr.isBlank() || passWord.isBlank()) {
                    var errorDesc = if (AppMts.isEnabled()) {
                        MyNewsApp.getReference().getString(R.string.invalid_email_or_password)
                    } else {
                        MyNewsApp.getReference().getString(R.string.invalid_username_or_password)
                    }
                    showError(errorDesc)
                    return@withContext
                }

                val authenticationSuccess = User.signIn(userNameStr, passWord)
                if (authenticationSuccess) {
                    // completeSignIn starts an activity and finishes this one, so it is switched
                    // back to the main thread.
                    withContext(Dispatchers.Main) {
                        completeSignIn()
                    }
                } else {
                    User.signOut()

                    var errorDesc = if (AppMts.isEnabled()) {
                        MyNewsApp.getReference().getString(R.string.invalid_email_or_password)
                    } else {
                        MyNewsApp.getReference().getString(R.string.invalid_username_or_password)
                    }
                    showError(errorDesc)
                }
            }
        }
    }

    /**
     * With no listener registered it launches the menu on the portal's start screen. Otherwise it
     * reports true once and clears the listener. In both cases this activity is finished.
     */
    internal fun completeSignIn() {
        if (onComplete == null) {
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
        } else {
            onComplete!!.done(true)
            onComplete = null
        }

        super.finish()
    }

    /**
     * Undoes what signIn set, putting the button text back and hiding progress. Because it
     * switches to Main itself, it is safe to call from the IO block or from a Facebook callback.
     */
    internal suspend fun showError(errorDesc: String) {
        withContext(Dispatchers.Main) {
            signInButton.isEnabled = true
            signInButton.text = getString(R.string.Submit)
            logInProgress.visibility = View.GONE
            Snackbar.make(findViewById(R.id.root), errorDesc, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * A pending listener hears false and is cleared before the default back handling closes the
     * screen.
     */
    override fun onBackPressed() {
        if (onComplete != null) {
            onComplete!!.done(false)
            onComplete = null
        }
        super.onBackPressed()
    }
}
