/*
 * Immutable profile form state whose defaults describe an empty, idle form: blank fields, no area,
 * no error.
 */
package com.telnodex.ui.profile

import com.telnodex.data.AreaOption

data class ProfileState(
    val name: String = "",
    val altPhone: String = "",
    val address: String = "",
    val area: AreaOption? = null,
    val city: String = "",
    val saving: Boolean = false,
    val done: Boolean = false,
    val error: String? = null,
)
