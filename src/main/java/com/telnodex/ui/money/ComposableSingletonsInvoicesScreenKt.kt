/*
 * Holds the invoices list's empty-state row as a composable lambda, created once in this object
 * and shared by every caller.
 */
package com.telnodex.ui.money

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnodex.ui.components.Empty

object ComposableSingletonsInvoicesScreenKt {

  /** Empty-state row for the invoices list. */
  internal val noInvoices: @Composable LazyItemScope.() -> Unit = {
      Empty("لا فواتير بعد", "تظهر الفاتورة هنا بعد تنفيذ أول خدمة.")
  }
}
