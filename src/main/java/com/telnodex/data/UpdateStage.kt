/*
 * Sealed states let a when over an update stage be exhaustive; only Downloading and Failed carry
 * data.
 */
package com.telnodex.data

/** Where the in-app update is right now. */
sealed interface UpdateStage {
    data object Idle : UpdateStage
    data object Checking : UpdateStage
    data object NeedsPermission : UpdateStage
    /**
     * perSecond defaults to 0 when no rate is supplied.
     */
    data class Downloading(val done: Long, val perSecond: Long = 0) : UpdateStage
    data object Installing : UpdateStage
    data class Failed(val message: String) : UpdateStage
}
