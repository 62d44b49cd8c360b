/*
 * Shows a swipeable three-page introduction over a gradient with drifting bubbles, then hands
 * control back through onDone. One pager state drives the whole screen. Its current page sets
 * lastPage, which hides the skip button and relabels the action button, and it picks which dot is
 * widened. Its scroll offset fades and shrinks each page as it moves away from the centre. The
 * action button either scrolls one page forward in a coroutine or, on the last page, calls onDone.
 */
package com.telnodex.ui.intro

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.ui.LocalAnimationsEnabled
import com.telnodex.ui.art.Scenes
import com.telnodex.ui.art.Bubbles
import com.telnodex.ui.art.FloatingArt
import com.telnodex.ui.components.BrandLockup
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.squeegeeDark
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Each Page takes art, title and body in that order, read back as page.art, page.title and
 * page.body; the pager count, the dot row and lastIndex all come from this list's size, so adding
 * an entry adds a page and a dot.
 */
private val PAGES = listOf(
    Page(
        Scenes.cleanHome,
        "نظافة احترافية لبيتك وعملك",
        "منازل، واجهات، كنب، خزانات، ألواح طاقة شمسية وسيارات — فريق مدرَّب ومعدات حديثة في دمشق وريفها.",
    ),
    Page(
        Scenes.booked,
        "احجز خلال دقيقة، بلا حساب",
        "اختر الخدمة واليوم، واكتب اسمك ورقمك وعنوانك. نحفظها على جهازك لحجزك القادم، ونتصل بك لتأكيد الموعد.",
    ),
    Page(
        Scenes.follow,
        "تابع طلبك خطوة بخطوة",
        "من التأكيد إلى وصول الفريق وإنهاء العمل، مع الفاتورة وسندات القبض — كلها في «طلباتي».",
    ),
)

/** Welcome & feature walkthrough pager. */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    val pager = rememberPagerState(pageCount = { PAGES.size })
    // The scope is tied to this composition and is needed because animateScrollToPage is a suspend
    // function that cannot run inside an onClick lambda directly.
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the pager, so the skip button and the action label
    // follow swipes as well as button taps.
    val lastPage = pager.currentPage == PAGES.lastIndex

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(deepwater, squeegeeDark, squeegee))),
    ) {
        // Drawn before the Column, so the bubbles sit beneath all the page content.
        Bubbles(Modifier.fillMaxSize(), 18)

        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // Brand lockup + skip
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BrandLockup(width = 110.dp)
                Spacer(Modifier.weight(1f))
                // On the last page the skip button is removed, leaving the action button as the
                // way to call onDone.
                if (!lastPage) {
                    TextButton(onClick = onDone, content = skipButtonContent)
                }
            }

            // weight(1f) gives the pager whatever height remains after the header row, the dots
            // and the action button.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
                val page = PAGES[index]
                // Signed distance of this page from the scroll position, e.g. currentPage 1 with
                // offset 0.3 gives 0.7 for index 2 and 0.3 for index 1.
                val distance = abs(pager.currentPage - index + pager.currentPageOffsetFraction)
                Column(
                    Modifier
                        .fillMaxSize() // full page width
                        .graphicsLayer {
                            // Fades to 0.4 alpha at one page away or more; distance = 0.7 gives
                            // 1 - 0.7 * 0.6 = 0.58.
                            alpha = 1f - distance.coerceIn(0f, 1f) * 0.6f
                            // Shrinks to 0.92 at most; distance = 0.7 gives about 0.944.
                            val scale = 1f - distance.coerceIn(0f, 1f) * 0.08f
                            scaleX = scale; scaleY = scale
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Art window
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(250.dp)
                            .background(Color.White.copy(alpha = 0.08f), MaterialTheme.shapes.extraLarge),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 280 by 224 art is centred inside a full-width window only 250 tall,
                        // so its height fits while its width depends on the screen.
                        FloatingArt(page.art, Modifier.size(280.dp, 224.dp))
                    }

                    Spacer(Modifier.height(28.dp))
                    Text(page.title, color = Color.White, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                    Text(page.body, color = rinsePale, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                }
            }

            // Page dots
            Row(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Three dots take 26 + 8 + 8 dp of width plus 4 dp padding on each side of each,
                // 66 dp in all.
                for (i in PAGES.indices) Dot(selected = i == pager.currentPage)
            }

            PrimaryAction(
                label = if (lastPage) "ابدأ الآن" else "التالي",
                onClick = {
                    if (lastPage) onDone()
                    else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                },
            )
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * A page indicator whose width, not size, marks selection: 26 dp and citrus when selected, 8 dp
 * and faint white otherwise.
 */
@Composable
private fun Dot(selected: Boolean) {
    val animEnabled = LocalAnimationsEnabled.current
    // With animations turned off the tween lasts 0 ms, so the width jumps straight to its target.
    val width by animateDpAsState(if (selected) 26.dp else 8.dp, animationSpec = tween(if (animEnabled) 260 else 0), label = "dot")
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .height(8.dp)
            .width(width)
            .background(if (selected) citrus else Color.White.copy(alpha = 0.35f), CircleShape),
    )
}
