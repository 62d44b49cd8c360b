package com.telnodex.ui.staff

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose step of the scanner's resume/pause effect; it has nothing to undo.
 */
internal class ScannerPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Empty because the resume step acquires nothing that pausing or disposal must release.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
