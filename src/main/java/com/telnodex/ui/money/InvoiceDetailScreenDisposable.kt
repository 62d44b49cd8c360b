package com.telnodex.ui.money

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class InvoiceDetailScreenDisposable(
  private val activity: Activity?,
  private val vm: InvoiceDetailViewModel,
) : DisposableEffectResult {

  override fun dispose() {
    // A configuration change recreates the screen; keep the work running.
    if (activity != null && activity.isChangingConfigurations) return
    // A null activity counts as a real exit, so the receipt work stops.
    vm.leave()
  }
}
