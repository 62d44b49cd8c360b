/*
 * Turns ProfileViewModel.changePassword into a () -> Unit; invoking it forwards to that method.
 */
package com.telnodex.ui.profile

internal class ProfileChangePasswordAction(private val receiver: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        changePassword()
    }

    fun changePassword() {
        receiver.changePassword()
    }
}
