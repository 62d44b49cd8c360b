package com.telnodex.ui.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnodex.data.DayAvailability
import java.time.LocalDate

// 날짜 한 칸을 그린다. 파싱 불가 날짜는 칸을 만들지 않는다.
class DayItemContent(
    private val items: List<DayAvailability>,
    private val form: BookingForm,
    private val vm: BookingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val da = items[index]
        // Any string LocalDate.parse rejects yields null, so this index draws nothing.
        val d = runCatching { LocalDate.parse(da.date) }.getOrNull() ?: return
        // remember keyed on vm and d returns the same onPick until either changes.
        DayCell(
            date = d,
            open = da.open,
            busy = da.busy,
            selected = form.date == d,
            countKnown = form.capacityKnown,
            onPick = remember(vm, d) { DayPickAction(vm, d) },
        )
    }
}
