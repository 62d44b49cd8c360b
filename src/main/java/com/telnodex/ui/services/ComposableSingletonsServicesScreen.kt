/*
 * Holds fixed composable lambdas for the services catalogue screen, each read through a getter so
 * it can be passed straight into a content slot. The hero and why-us sections are first wrapped
 * with no scope and then handed to Reveal with their own numbers. The empty-result message, the
 * spacer and the photo overlay are used as they are.
 */
package com.telnodex.ui.services

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telnodex.ui.Reveal
import com.telnodex.ui.components.Empty
import com.telnodex.ui.theme.rinsePale

val catalogueHero: @Composable () -> Unit
	get() = { CatalogueHero() }

val revealCatalogueHero: @Composable LazyItemScope.() -> Unit
	get() = { Reveal(0, content = catalogueHero) }

/**
 * Passes Empty a fixed Arabic title and a message about a search with no matching service.
 */
val emptyResults: @Composable LazyItemScope.() -> Unit
	get() = { Empty("لا نتائج", "لا توجد خدمة بهذا الاسم. جرّب كلمة أخرى.") }

val spacerItem: @Composable LazyItemScope.() -> Unit
	get() = { Spacer(Modifier.height(6.dp)) }

val whyUs: @Composable () -> Unit
	get() = { WhyUs() }

val revealWhyUs: @Composable LazyItemScope.() -> Unit
	get() = { Reveal(6, content = whyUs) }

/**
 * Needs a BoxScope receiver for align. align pins the caption column to the bottom-start corner of
 * the enclosing box, on top of whatever the box draws beneath it.
 */
val photoPanelOverlay: @Composable BoxScope.() -> Unit
	get() = { Column(modifier = Modifier.align(Alignment.BottomStart).padding(18.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) { Text("خدمات تنظيف متكاملة لنخلي حياتك أسهل", color = Color.White, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(4.dp)); Text("اختر الخدمة، حدّد اليوم، والباقي علينا.", color = rinsePale, style = MaterialTheme.typography.bodySmall) } }
