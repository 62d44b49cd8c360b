/*
 * Holds one prebuilt BoxScope composable lambda that emits nothing, for a Box with no children.
 */
package com.telnodex.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBrandworkKt {
  /**
   * Empty box content.
   */
  public val emptyBoxContent: @Composable BoxScope.() -> Unit = {
  }
}
