/*
 * Builds fixed parts of the service detail screen as composable lambdas stored in top-level
 * properties. serviceCardContent lists each entry of Brand.PILLARS with a check icon. serviceCard
 * places that list inside Card, and revealServiceCard wraps serviceCard in Reveal. photoCaptionBox
 * and revealPhotoCaption follow the same two steps. The Reveal wrappers take LazyItemScope as
 * receiver, so they fit lazy-list item slots, while the inner lambdas need no scope.
 */
package com.telnodex.ui.services

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.telnodex.ui.Brand
import com.telnodex.ui.Reveal
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled

/**
 * Needs a ColumnScope receiver, so it can only run inside a column-like container such as Card.
 * Each pillar row shows only its title. An empty PILLARS leaves just the heading and the 12dp
 * spacer.
 */
val serviceCardContent: @Composable ColumnScope.() -> Unit
	get() = { Eyebrow("ما الذي تحصل عليه"); Spacer(Modifier.height(12.dp)); Brand.PILLARS.forEach { p -> Row(modifier = Modifier.padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(17.dp), tint = settled); Spacer(Modifier.width(9.dp)); Text(p.title, style = MaterialTheme.typography.bodyMedium) } } }

val serviceCard: @Composable () -> Unit
	get() = { Card(content = serviceCardContent) }

val revealServiceCard: @Composable LazyItemScope.() -> Unit
	get() = { Reveal(3, content = serviceCard) }

/**
 * The modifier order matters. The box fills the width, then clips to 12dp rounded corners before
 * painting the background, so the surfaceVariant fill follows those corners. The padding comes
 * last, so it insets the text inside the fill.
 */
val photoCaptionBox: @Composable () -> Unit
	get() = { Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(14.dp)) { Text("خدمات تنظيف متكاملة لنخلي حياتك أسهل — 0900000000", color = inkMuted, style = MaterialTheme.typography.bodySmall) } }

val revealPhotoCaption: @Composable LazyItemScope.() -> Unit
	get() = { Reveal(5, content = photoCaptionBox) }
