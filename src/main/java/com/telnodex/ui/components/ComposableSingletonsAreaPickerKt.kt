/*
 * Holds two prebuilt composable lambdas for an area picker. The first is an expand chevron icon
 * with no content description. The second is a padded list item in muted text for the lazy list
 * when nothing matches. The padding is 12 dp horizontal and 10 dp vertical.
 */
package com.telnodex.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.telnodex.ui.theme.inkMuted

/**
 * Both members are fixed lambda values created once and shared by every caller. The list item
 * reads the bodyMedium style when it composes, so it follows the current MaterialTheme.
 */
internal object ComposableSingletonsAreaPickerKt {
  /**
   * Expand-more chevron tinted with the muted ink colour.
   */
  public val expandChevron: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ExpandMore,
      contentDescription = null,
      tint = inkMuted,
    )
  }

  /**
   * List item shown when no area matches the typed name.
   */
  public val noMatchingArea: @Composable LazyItemScope.() -> Unit = {
    val bodyMedium: TextStyle = MaterialTheme.typography.bodyMedium
    Text(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        text = "لا منطقة بهذا الاسم.",
        style = bodyMedium,
        color = inkMuted)
  }
}
