/*
 * Unregisters a lifecycle observer from its owner when a Compose disposable effect is disposed.
 */
package com.telnodex.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Disposer for a [LifecycleEventObserver] registered in a [DisposableEffect]. */
internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Reads owner.lifecycle at dispose time rather than keeping a Lifecycle reference.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
