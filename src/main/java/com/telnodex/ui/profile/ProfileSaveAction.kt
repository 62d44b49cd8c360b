/*
 * Turns ProfileViewModel.save into a () -> Unit that forwards each invoke call.
 */
package com.telnodex.ui.profile

internal class ProfileSaveAction(private val receiver: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        save()
    }

    fun save() {
        receiver.save()
    }
}
