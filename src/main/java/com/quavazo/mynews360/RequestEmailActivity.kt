/*
 * Asks for an email address and hands a valid one to a statically registered listener. The
 * keyboard's Enter or Done key and the Continue button all call saveEmail, while Cancel just
 * finishes. The emailEntered flag links saveEmail to onDestroy. If the screen is destroyed before
 * a valid email is saved, the current Facebook access token is cleared and LoginManager logs out,
 * so no Facebook session remains.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils

class RequestEmailActivity : MyNewsActivity() {
    private lateinit var emailBox: EditText
    private var emailEntered = false

    interface OnEmailComplete { fun done(email: String) }
    companion object {
        /**
         * The listener is static and never cleared here, so it must be set before launch and stays
         * until it is replaced.
         */
        private var onComplete: OnEmailComplete? = null
        fun setOnCompleteListener(onCompleteListener: OnEmailComplete?) {
            onComplete = onCompleteListener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.activity_request_email)
        _hasAd = false
        emailBox = findViewById<EditText>(R.id.emailBox).also {
            it.setOnEditorActionListener { _, actionId, event ->
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)
                    saveEmail()
                false
            }
        }
        findViewById<Button>(R.id.continueButton).setOnClickListener { saveEmail() }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { finish() }
    }

    /**
     * Any destruction without a saved email counts as abandoning the flow and logs the Facebook
     * session out.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!emailEntered) {
            AccessToken.setCurrentAccessToken(null)
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut()
        }
    }

    override fun getTrackingName() = GTracker.for360(Tracking.Name360.EMAIL)

    private fun saveEmail() {
        // The predicate trims spaces and control characters from both ends, as Java's String.trim
        // does.
        val email = emailBox.text.toString().trim { it <= ' ' }
        if (email.isNotBlank() && Utils.isValidEmail(email)) {
            // Set before finish() so that onDestroy keeps the Facebook session.
            emailEntered = true
            onComplete?.done(email)
            finish()
        } else {
            Snackbar.make(findViewById(R.id.root), R.string.invalid_email, Snackbar.LENGTH_LONG).show()
        }
    }
}
