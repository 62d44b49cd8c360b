package com.telnodex.ui.auth

import kotlin.text.trim

/** The sign-in form: phone and password. */
data class AuthForm(
    val phone: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
) {
    /** A submittable form: a phone of at least 6 characters (trimmed) and a password of at least 6. */
    val submittable: Boolean get() = phone.trim().length >= 6 && password.length >= 6
}
