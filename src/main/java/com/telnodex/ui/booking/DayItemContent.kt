package com.telnodex.ui.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnodex.data.DayAvailability
import java.time.LocalDate

// Draws one day cell. A date that cannot be parsed makes no cell.
class DayItemContent(
    private val items: List<DayAvailability>,
    private val form: BookingForm,
    private val vm: BookingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val day = items[index]
        // Any string LocalDate.parse rejects yields null, so this index draws nothing.
        val date = runCatching { LocalDate.parse(day.date) }.getOrNull() ?: return
        // remember keyed on vm and date returns the same onPick until either changes.
        DayCell(
            date = date,
            open = day.open,
            busy = day.busy,
            selected = form.date == date,
            countKnown = form.capacityKnown,
            onPick = remember(vm, date) { DayPickAction(vm, date) },
        )
    }
}
