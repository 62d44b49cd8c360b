package com.telnodex.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The column is a polite live region, so accessibility services announce its text when it appears
 * without cutting off current speech. mergeDescendants false keeps the title and body as separate
 * nodes.
 */
internal object ComposableSingletonsServerDownBlockerKt {
  /**
   * Body content composable. Layout reading:
   *  - Padding 24 dp horizontal / 28 dp vertical, polite live region
   *  - 10 dp gap between children
   *  - 88 dp orbit art with 8 dp padding underneath
   *  - titleMedium "الخادم غير متاح مؤقتاً" in `colorScheme.onSurface`
   *  - bodyMedium "انتظر قليلاً، تُغلق هذه الرسالة وحدها حين يعود الخادم."
   *    in `colorScheme.onSurfaceVariant`
   *
   * Used as the content of [serverDownCard].
   */
  public val serverDownBody: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical =
        28.dp).semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement =
        Arrangement.spacedBy(10.dp)) {
      // Padding comes before size, so the 8 dp lies outside the 88 dp art. The child is 96 dp
      // tall, and with the 10 dp spacing the title sits 18 dp below the art.
      TurningOrbit(modifier = Modifier.padding(bottom = 8.dp).size(88.dp))
      val titleMedium: TextStyle = MaterialTheme.typography.titleMedium
      // Column alignment only centres the text box; TextAlign.Center also centres the wrapped
      // lines inside it.
      Text(
          text = "الخادم غير متاح مؤقتاً",
          textAlign = TextAlign.Center,
          color = MaterialTheme.colorScheme.onSurface,
          style = titleMedium,
      )
      val bodyMedium: TextStyle = MaterialTheme.typography.bodyMedium
      Text(text = "انتظر قليلاً، تُغلق هذه الرسالة وحدها حين يعود الخادم.", textAlign =
          TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, style =
          bodyMedium)
    }
  }

  /**
   * Surface with RoundedCornerShape(24.dp) and
   * `colorScheme.surface` background, wrapping [serverDownBody].
   */
  public val serverDownCard: @Composable () -> Unit = {
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface,
        content = serverDownBody)
  }
}
