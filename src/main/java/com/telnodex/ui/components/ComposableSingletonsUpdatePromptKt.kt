package com.telnodex.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The spinner gets no progress value, so it spins indeterminately. The 16 dp spinner plus the 8 dp
 * spacer place the text 24 dp past the row's start.
 */
internal object ComposableSingletonsUpdatePromptKt {
  /**
   * Button content while the installer is opening.
   *  - Small spinner with 2 dp stroke, 16 dp size,
   *    `onSurface` at 60% alpha
   *  - 8 dp width spacer
   *  - Bold text "جارٍ فتح التثبيت…"
   */
  public val openingInstallerContent: @Composable RowScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color =
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    Spacer(Modifier.width(8.dp))
    Text(text = "جارٍ فتح التثبيت…", fontWeight = FontWeight.Bold)
  }
}
