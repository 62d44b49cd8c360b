/*
 * Holds fixed composable lambdas for the job screens: a cancel-confirmation dialog's title, body
 * and buttons, a card prompting the user to rate the team, and a note for jobs already in
 * progress. Keeping them as vals in an object means each lambda is built once and the same
 * instance is reused on every recomposition. Each lambda's receiver type limits where it can be
 * used, such as a Column, a Row-based button slot or a lazy-list item.
 */
package com.telnodex.ui.jobs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn

object ComposableSingletons {
  internal val cancelDialogTitle: @Composable () -> Unit = @Composable {
    Text("إلغاء الطلب؟", style = MaterialTheme.typography.titleMedium)
  }

  internal val cancelDialogText: @Composable () -> Unit = @Composable {
    Text(
      """
      سيُلغى الطلب ولن يصل الفريق في الموعد. يمكنك الحجز مجدداً في أي وقت.
      """.trimIndent(),
      style = MaterialTheme.typography.bodyMedium)
  }

  internal val rateTeamCard: @Composable ColumnScope.() -> Unit = @Composable {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A null content description marks the star as decorative for accessibility services.
      Icon(Icons.Filled.Star, null, Modifier.size(26.dp), tint = citrus)
      Spacer(Modifier.width(12.dp))
      // The weight lets the text column take the row width left after the icons and spacers, so
      // long text wraps instead of pushing the arrow out of view.
      Column(Modifier.weight(1f)) {
        Text("كيف كان العمل؟", style = MaterialTheme.typography.titleSmall)
        Text("قيّم الفريق كله أو أحد أفراده — يساعدنا رأيك على خدمتك أفضل.", color = inkMuted, style = MaterialTheme.typography.bodySmall)
      }
      Spacer(Modifier.width(6.dp))
      // The auto-mirrored arrow flips its direction in right-to-left layouts, so it matches the
      // Arabic text.
      Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(18.dp), tint = squeegee)
    }
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy-list item.
   */
  internal val workStartedNote: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("بدأ العمل على هذا الطلب. للتعديل أو الإلغاء تواصل مع المكتب.", color = inkMuted, style = MaterialTheme.typography.bodySmall)
  }

  internal val cancelConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    // The warn colour sets the destructive confirm action apart from the plain dismiss label
    // below.
    Text("إلغاء الطلب", color = warn, style = MaterialTheme.typography.labelLarge)
  }

  internal val cancelDismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("تراجع", style = MaterialTheme.typography.labelLarge)
  }
}
