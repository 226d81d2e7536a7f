/*
 * Validates the sign-up form, then creates the account and signs it in through blocking User
 * calls, stopping at the first failure with an error shown on the activity. Only after both server
 * steps succeed does it switch to the main dispatcher to finish sign-up with the notification
 * choice.
 */
package com.quavazo.mynews360

import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The blocking sign-up work (run on the IO dispatcher by SignUpActivitySignUpClosure): check the form,
// create the account, then sign it in
internal class SignUpActivitySignUpIoClosure(
    private val email: String,
    private val password: String,
    private val activity: SignUpActivity,
    private val confirmedPassword: String,
    private val firstName: String,
    private val lastName: String,
    private val enableNotifications: Boolean
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        // The confirmation is not checked for blankness, so a blank confirmation fails only the
        // match check below.
        if (email.isBlank() || password.isBlank() || firstName.isBlank() || lastName.isBlank())
        {
            activity.showError("Please fill in all fields")
            return
        }
        if (!Utils.isValidEmail(email))
        {
            activity.showError(activity.getString(R.string.invalid_email))
            return
        }
        if (password != confirmedPassword)
        {
            activity.showError("Passwords do not match")
            return
        }

        val error = User.signUp(email, password, firstName, lastName)
        if (error != null)
        {
            // User.signUp returns "" when the server gave no answer, so a generic message replaces
            // the empty text.
            activity.showError(if (error.isBlank()) "Unable to sign up at this time" else error)
            return
        }

        // Creating the account does not store a session, so a failure here leaves an account that
        // exists but is not signed in.
        if (!User.signIn(email, password))
        {
            activity.showError(activity.getString(R.string.unable_to_sign_in))
            return
        }

        withContext(Dispatchers.Main) {
            activity.completeSignUp(enableNotifications)
        }
    }
}
