/*
 * Binds one service so onPick can be called later with no arguments.
 */
package com.telnodex.ui.booking

import com.telnodex.data.ServiceCard

internal class ServicePickAction(
    private val onPick: (ServiceCard) -> Unit,
    private val service: ServiceCard,
) : () -> Unit {
    override fun invoke() = onPick(service)
}
