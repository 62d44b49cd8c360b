/*
 * A no-argument callback that forwards its fixed date to vm.pickDate.
 */
package com.telnodex.ui.booking

import java.time.LocalDate

internal class DayPickAction(
    private val vm: BookingViewModel,
    private val date: LocalDate,
) : () -> Unit {
    override fun invoke() = vm.pickDate(date)
}
