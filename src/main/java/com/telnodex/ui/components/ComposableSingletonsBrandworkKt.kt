package com.telnodex.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Shared empty box content; composing it adds nothing to the box.
 */
internal object ComposableSingletonsBrandworkKt {
  /**
   * Lambda-1: Empty box content.
   */
  public val `lambda-1`: @Composable BoxScope.() -> Unit = {
  }
}
