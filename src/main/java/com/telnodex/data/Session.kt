package com.telnodex.data

import android.content.Context
import androidx.core.content.edit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted session state: the token, the user's name and phone, and the
 * install id.
 */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("cleanit.session", Context.MODE_PRIVATE)

    /**
     * Starts from whether a token was already stored when this object was built.
     */
    private val _signedIn = MutableStateFlow(prefs.getString(KEY_TOKEN, null) != null)
    val signedIn: StateFlow<Boolean> = _signedIn

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Returns this install's id, creating and storing a random one the first
     * time it is asked for.
     */
    fun installId(): String = prefs.getString(KEY_INSTALL, null) ?: run {
        val id = "app:${UUID.randomUUID()}"
        prefs.edit { putString(KEY_INSTALL, id) }
        id
    }

    fun name(): String? = prefs.getString(KEY_NAME, null)
    fun phone(): String? = prefs.getString(KEY_PHONE, null)

    fun start(token: String, name: String?, phone: String?) {
        prefs.edit {
            putString(KEY_TOKEN, token)
            // A null value removes the key, so a missing name or phone clears the previously
            // stored one.
            putString(KEY_NAME, name)
            putString(KEY_PHONE, phone)
        }
        // edit applies to memory at once, so token() already returns the new token when signedIn
        // turns true.
        _signedIn.value = true
    }

    fun end() {
        // Only the token is removed; name, phone and the install id are kept.
        prefs.edit { remove(KEY_TOKEN) }
        _signedIn.value = false
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        const val KEY_INSTALL = "installId"
    }
}
