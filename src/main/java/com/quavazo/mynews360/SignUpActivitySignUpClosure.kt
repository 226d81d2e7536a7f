/*
 * Runs sign-up as a suspend function value that takes a CoroutineScope. Invoking it passes the
 * form fields and activity to a SignUpActivitySignUpIoClosure, which runs on the IO dispatcher.
 */
package com.quavazo.mynews360

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Moves the sign-up work onto the IO dispatcher
internal class SignUpActivitySignUpClosure(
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
        // Suspends the caller until the IO block finishes. The scope argument is not used.
        withContext(
            Dispatchers.IO,
            SignUpActivitySignUpIoClosure(email, password, activity, confirmedPassword, firstName, lastName, enableNotifications)
        )
    }
}
