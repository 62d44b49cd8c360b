/*
 * Lists every screen the app can route to; because the interface is sealed, a when over Dest can
 * be exhaustive. Screens without arguments are data objects, and screens that need ids are data
 * classes compared by field values.
 */
package com.telnodex.ui

/** Navigation routes. */
sealed interface Dest {
    data object Home : Dest
    data object Services : Dest
    data object Jobs : Dest
    data class Job(val id: String, val sendPhotos: List<String> = emptyList(), val fresh: Boolean = false) : Dest
    data object Invoices : Dest
    data class Invoice(val id: String) : Dest
    data object Profile : Dest
    data object Notifications : Dest
    data class Booking(val serviceId: String) : Dest
    data class ServiceInfo(val id: String) : Dest
    data class RateTeam(val jobId: String) : Dest
    data object SignIn : Dest
    data object StaffCheck : Dest
}
