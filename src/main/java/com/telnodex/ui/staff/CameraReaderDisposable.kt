package com.telnodex.ui.staff

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/** Releases the reader's camera and thread when the reader leaves the composition. */
internal class CameraReaderDisposable(
    private val disposed: Ref.BooleanRef,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val frames: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set before unbinding so work that checks it stops using a released camera.
        disposed.element = true
        // Null if the provider never arrived, leaving nothing to unbind.
        provider.element?.unbindAll()
        // Queued frames still finish, but no new tasks are accepted.
        frames.shutdown()
    }
}
