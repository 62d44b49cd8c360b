package com.telnodex.data

const val NOT_A_CUSTOMER = "NOT_A_CUSTOMER"

/** Turns a successful login whose user has a type other than "CUSTOMER" into a failure. */
fun customersOnly(outcome: Outcome<LoginResult>): Outcome<LoginResult> =
    if (outcome is Outcome.Ok && outcome.value?.user?.type != null && outcome.value.user.type != "CUSTOMER") {
        Outcome.Failure(NOT_A_CUSTOMER, null)
    } else {
        // Failures, and logins with no user or no type, pass through unchanged.
        outcome
    }
