/*
 * Collects email, password, confirmation, first and last name, and a notifications choice, then
 * runs SignUpActivitySignUpClosure with those values in the activity's lifecycleScope. There are
 * two ways back to the screen. completeSignUp turns on notifications if asked, opens the start
 * screen's menu and closes this screen. showError switches to the main thread, restores the form
 * and shows the message in a Snackbar.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MTS account sign-up; on success the new account is signed in.
 */
class SignUpActivity : MyNewsActivity() {
    override fun getTrackingName(): GTracker =
        GTracker.for360(Tracking.Name360.SIGN_UP)

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var confirmedPassword: EditText
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var enableNotifications: CheckBox
    private lateinit var signUpButton: Button
    private lateinit var signUpProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.sign_up_activity)

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        confirmedPassword = findViewById(R.id.confirmedPassword)
        firstName = findViewById(R.id.firstName)
        lastName = findViewById(R.id.lastName)
        enableNotifications = findViewById(R.id.enableNotifications)
        signUpButton = findViewById(R.id.signUpButton)
        signUpProgress = findViewById(R.id.signUpProgress)

        _hasAd = false

        signUpButton.setOnClickListener {
            signUp()
        }
    }

    override fun onPause() {
        // The keyboard is hidden before the base class pauses, so it does not stay up over the
        // next screen.
        hideKeyboard()
        super.onPause()
    }

    private fun signUp() {
        // The button stays disabled and the spinner visible until showError restores them, so a
        // second tap cannot start a second sign-up while one is running.
        signUpButton.isEnabled = false
        signUpProgress.visibility = View.VISIBLE

        // All field values are read here, on the main thread, before the block runs. Email and
        // names are trimmed, but both passwords are passed as typed, so spaces in them count.
        // lifecycleScope cancels the block if the activity is destroyed.
        lifecycleScope.launch(
            block = SignUpActivitySignUpClosure(
                email.text.toString().trim(),
                password.text.toString(),
                this,
                confirmedPassword.text.toString(),
                firstName.text.toString().trim(),
                lastName.text.toString().trim(),
                enableNotifications.isChecked
            )
        )
    }

    internal fun completeSignUp(enableNotifications: Boolean) {
        if (enableNotifications) {
            // Notifications are turned on only when the box was checked at the moment of the tap,
            // not as it is now.
            TakeoverActivity.enableNote(this)
        }
        ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
        // The sign-up screen closes after the menu is launched, so going back does not return to
        // it.
        super.finish()
    }

    internal suspend fun showError(errorDesc: String) {
        // Runs its UI work on the main dispatcher, so it can be called from a background
        // coroutine.
        withContext(Dispatchers.Main) {
            signUpButton.isEnabled = true
            signUpProgress.visibility = View.GONE
            Snackbar.make(findViewById(R.id.root), errorDesc, Snackbar.LENGTH_LONG).show()
        }
    }
}
