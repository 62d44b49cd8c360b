package com.telnodex.ui.staff

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.squeegee
// Entry card that lets the customer check the staff member at the door.
// The hint text depends on whether the customer is signed in.
@Composable
fun StaffCheckDoor(
  modifier: Modifier = Modifier,
  signedIn: Boolean,
  onOpen: () -> Unit,
) {
  Card(modifier = modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier
          .size(46.dp)
          .clip(RoundedCornerShape(14.dp))
          .background(foam),
        contentAlignment = Alignment.Center,
      ) {
        // The title beside it carries the meaning, so the icon is left out of accessibility
        // reading.
        Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = squeegee)
      }
      Spacer(Modifier.width(12.dp))
      // Weight gives the title column whatever width is left after the 46dp icon box and 12dp
      // spacer, so a long title wraps instead of pushing past the card.
      Column(Modifier.weight(1f)) {
        Eyebrow("للاطمئنان")
        Spacer(Modifier.height(4.dp))
        Text("موظف كلين إت على بابك؟", style = MaterialTheme.typography.titleMedium)
      }
    }
    Spacer(Modifier.height(8.dp))
    Text(
      if (signedIn) {
        "امسح الرمز على بطاقته لتتأكد أنه من الفريق المكلّف بزيارتك اليوم."
      } else {
        "امسح الرمز على بطاقته لتتأكد أنه من فريقنا وعلى رأس عمله اليوم — لا حاجة لحساب."
      },
      color = inkMuted,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    PrimaryAction("تحقّق من بطاقة الموظف") { onOpen() }
  }
}

// Small setters and getters behind the screen's delegated state.

private fun storeText(
  state: MutableState<String?>,
  s: String?,
) {
  state.value = s
}

private fun storeScanned(
  state: MutableState<String?>,
  s: String?,
) {
  state.value = s
}

/**
 * The callback is read from the state each time this runs, so a caller gets whichever lambda was
 * stored last rather than one captured earlier.
 */
private fun latestOnCall(state: State<(String) -> Unit>): (String) -> Unit = state.value

/**
 * Same as above: the done callback is looked up at call time, so replacing it in the state takes
 * effect on the next call.
 */
private fun latestOnDone(state: State<() -> Unit>): () -> Unit = state.value

private fun storeAnswer(
  state: MutableState<Answer?>,
  answer: Answer?,
) {
  state.value = answer
}

private fun storeAttempts(
  state: MutableIntState,
  i: Int,
) {
  // Writing through intValue keeps the count as a primitive Int and avoids boxing on each update.
  state.intValue = i
}

private fun storeBitmap(
  state: MutableState<ImageBitmap?>,
  bitmap: ImageBitmap?,
) {
  state.value = bitmap
}

// Factory for the camera preview host: always hands back the same view.
private fun previewFactory(
  view: PreviewView,
  context: Context,
): PreviewView = view
