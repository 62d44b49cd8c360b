/*
 * Holds the home screen's composable lambdas as vals of a single object, so each lambda is built
 * once and the same instance is reused on every recomposition. Each block chains three layers: a
 * content lambda, a Pad wrapper around it, and a LazyItemScope lambda that hands the wrapper to
 * Reveal with a fixed slot number.
 */
package com.telnodex.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnodex.ui.Reveal
import com.telnodex.ui.components.SectionHeader

/**
 * Shared composable lambdas for the home screen's LazyColumn items, built
 * once rather than recreated on every recomposition.
 */
internal object HomeScreenSingletons {

    // ── Section headers ────────────────────────────────────────────────────

    internal val orderStatusHeader: @Composable () -> Unit = {
        SectionHeader(title = "حالة طلباتي")
    }

    /**
     * The lambda reads orderStatusHeader only when it runs, not while the object is being
     * initialized.
     */
    internal val paddedHeader: @Composable () -> Unit = {
        Pad(orderStatusHeader)
    }

    /**
     * The blocks use slots 3, 5 and 6.
     */
    internal val revealedHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Reveal(revealSlot = 3, content = paddedHeader)
    }

    // ── Pillars block ──────────────────────────────────────────────────────

    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
    }

    internal val pillars: @Composable () -> Unit = {
        Pillars()
    }

    internal val paddedPillars: @Composable () -> Unit = {
        Pad(pillars)
    }

    /**
     * Passes the padded wrapper, not pillars itself, so the content arrives at Reveal already
     * wrapped by Pad.
     */
    internal val revealedPillarsItem: @Composable LazyItemScope.() -> Unit = {
        Reveal(revealSlot = 5, content = paddedPillars)
    }

    // ── Contact card ───────────────────────────────────────────────────────

    internal val contactCard: @Composable () -> Unit = {
        ContactCard()
    }

    internal val paddedContactCard: @Composable () -> Unit = {
        Pad(contactCard)
    }

    internal val revealedContactCardItem: @Composable LazyItemScope.() -> Unit = {
        Reveal(revealSlot = 6, content = paddedContactCard)
    }
}
