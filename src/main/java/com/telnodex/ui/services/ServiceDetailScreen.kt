/*
 * Renders one service's detail page from data that a per-id view model loads through the
 * repository. It shows a loading placeholder, a failure panel with retry, or the loaded layout,
 * depending on the collected state. The loaded layout is a column in which the scrolling list
 * takes the free height and the booking footer stays pinned below it. In the price card,
 * inspection services get a note instead of a figure, and a quantity ladder longer than
 * TIERS_SHOWN folds behind a toggle whose line leads with lowestRung. The footer repeats the
 * headline price and passes the loaded service's id to onBook.
 */
package com.telnodex.ui.services

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.Brand
import com.telnodex.ui.Load
import com.telnodex.ui.Reveal
import com.telnodex.ui.duration
import com.telnodex.ui.money
import com.telnodex.ui.quantity
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.FoldLine
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.PhotoPanel
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee

/**
 * Service detail: a photo head, the price block (base price or tier ladder,
 * folded open beyond [TIERS_SHOWN] rungs), an optional description, and a
 * booking footer.
 *
 * Read-only — booking goes through [onBook] with the service id.
 */
@Composable
fun ServiceDetailScreen(
    repo: Repo,
    id: String,
    signedOut: Boolean,
    onBook: (String) -> Unit,
    onSignIn: () -> Unit,
) {
    // The key "service-$id" gives each id its own view model within the same store owner. The
    // factory runs only when no instance exists yet for that key, so repo and id are captured
    // once, at first creation.
    val vm: ServiceDetailViewModel = viewModel(
        key = "service-$id",
        factory = viewModelFactory { initializer { ServiceDetailViewModel(repo, id) } },
    )
    // Each new value emitted by the view model's state recomposes the when below.
    val state by vm.state.collectAsState()
    // Keyed on id, so load runs when this first enters composition and again whenever a different
    // id is passed in.
    LaunchedEffect(id) { vm.load() }

    // Binding the state to a local lets the smart casts below read message, offline and value
    // without re-reading the delegated property.
    when (val load = state) {
        is Load.Busy -> Loading(cards = 2)
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Retry calls the same load the effect uses, so a failed fetch is redone in place
            // without rebuilding the view model.
            Failed(load.message, offline = load.offline, onRetry = vm::load)
        }
        is Load.Ready -> {
            val service = load.value
            // Saveable and keyed on id, so the fold survives configuration changes but resets for
            // another service. It is declared inside the Ready branch, so if the state leaves
            // Ready and comes back, the ladder starts folded again.
            var showAllTiers by rememberSaveable(id) { mutableStateOf(false) }
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // weight(1f) gives the list whatever height the footer leaves, so BookFoot stays
                // fixed at the bottom while the list scrolls.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // 1. Cinematic head — the backdrop IS the section; surface cards follow.
                    item {
                        Reveal(0) {
                            PhotoPanel(
                                photo = Brand.photoFor(service.icon),
                                height = 190.dp,
                                scrim = 0.55f,
                                align = Alignment.TopCenter,
                                contentDescription = service.name,
                            ) {
                                Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
                                    // A null name falls back to a dash, so the head never renders
                                    // an empty title.
                                    Text(service.name ?: "—", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                                    // The secondary name appears only when it is non-null and not
                                    // blank. The spacer sits inside the let, so no gap is left
                                    // when the name is absent.
                                    service.nameEn?.takeIf { it.isNotBlank() }?.let {
                                        Spacer(Modifier.height(2.dp))
                                        Text(it, color = rinsePale, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                    // 2. Price — squeegee is kept for the price alone.
                    item {
                        Reveal(1) {
                            Card {
                                Eyebrow("السعر")
                                Spacer(Modifier.height(10.dp))
                                // This block and the price row at the !needsInspection check are
                                // mutually exclusive, so the card shows either the inspection note
                                // or a base price, never both. The addon and requirements lines
                                // are independent of that choice and can appear in either case.
                                if (service.needsInspection) {
                                    // Never fabricate a figure: inspection services have no list price.
                                    Text("يُحدَّد بعد المعاينة", color = squeegee, style = MaterialTheme.typography.headlineSmall)
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        "يزوركم مشرفنا مجاناً، ثم نرسل عرض سعر يحدّد الطريقة والعمال والمدة والتكلفة.",
                                        color = inkMuted,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                                if (service.addon) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        "إضافة: تُطلب مع خدمة أخرى في الزيارة نفسها.",
                                        color = citrus,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                                // Blank requirements are treated like null, so a whitespace-only
                                // value adds neither the spacer nor the line.
                                service.customerRequirements?.takeIf { it.isNotBlank() }?.let {
                                    Spacer(Modifier.height(6.dp))
                                    Text("عليك تأمين: $it", style = MaterialTheme.typography.bodyMedium)
                                }
                                // The unit falls back to a generic word when unitLabel is null.
                                // The same fallback is used in the tier rows and in the footer, so
                                // all three places read alike.
                                if (!service.needsInspection) {
                                    Row(verticalAlignment = Alignment.Bottom) {
                                        Text(money(service.basePrice), color = squeegee, style = MaterialTheme.typography.displaySmall)
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            "لكل ${service.unitLabel ?: "وحدة"}",
                                            color = inkMuted,
                                            style = MaterialTheme.typography.bodyMedium,
                                            modifier = Modifier.padding(bottom = 4.dp),
                                        )
                                    }
                                }
                                Spacer(Modifier.height(10.dp))
                                Divider()
                                Spacer(Modifier.height(10.dp))
                                KeyValue("المدة التقديرية", duration(service.durationMinutes))
                                KeyValue("الوحدة", service.unitLabel ?: "—")
                                // The ladder section, with its own divider, is added only when
                                // tiers exist. It is shown even for inspection services.
                                if (service.priceTiers.isNotEmpty()) {
                                    Spacer(Modifier.height(10.dp))
                                    Divider()
                                    Spacer(Modifier.height(10.dp))
                                    // Folding starts at one rung past TIERS_SHOWN. With 5 tiers,
                                    // folds is true, the FoldLine reports 5, and no rows show
                                    // until it is toggled open. With 3 tiers, a plain eyebrow
                                    // heads all 3 rows.
                                    val folds = service.priceTiers.size > TIERS_SHOWN
                                    if (folds) {
                                        // The trailing text is omitted when lowestRung returns
                                        // null, for example when no tier carries a price.
                                        FoldLine(
                                            title = "كلما زادت الكمية",
                                            count = service.priceTiers.size,
                                            open = showAllTiers,
                                            onToggle = { showAllTiers = !showAllTiers },
                                            trailing = lowestRung(service)?.let { "حتى ${money(it)}" },
                                            sumColor = settled,
                                        )
                                    } else {
                                        Eyebrow("كلما زادت الكمية")
                                        Spacer(Modifier.height(8.dp))
                                    }
                                    // Full ladder, phrased as what the customer owes.
                                    if (!folds || showAllTiers) {
                                        // Rows follow the order of priceTiers as given, with no
                                        // sorting here. i + 1 numbers them from 1.
                                        service.priceTiers.forEachIndexed { i, tier ->
                                            KeyValue(
                                                "من ${quantity(tier.minQuantity, service.unitLabel)}",
                                                "${money(tier.unitPrice)} لكل ${service.unitLabel ?: "وحدة"}",
                                                number = i + 1,
                                            )
                                        }
                                    }
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "السعر النهائي يُحتسب حسب الكمية، ويُؤكَّد قبل بدء العمل.",
                                    color = inkMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // 3. About the service — words, because the words ARE the section.
                    service.description?.takeIf { it.isNotBlank() }?.let { text ->
                        item {
                            Reveal(2) {
                                Card {
                                    Eyebrow("عن الخدمة")
                                    Spacer(Modifier.height(10.dp))
                                    Text(text, style = MaterialTheme.typography.bodyLarge)
                                }
                            }
                        }
                    }
                    // 4. More than this service
                    item {
                        revealServiceCard()
                    }
                    // 5. The app spells out a few details
                    item {
                        revealPhotoCaption()
                    }
                }
                // The callback passes the id from the loaded ServiceCard, not the id parameter
                // used to key the view model.
                BookFoot(service, signedOut) { onBook(service.id) }
            }
        }
    }
}

/**
 * This is a threshold rather than a count of visible rows. A ladder with more tiers than this
 * hides every row until it is opened, and one with this many or fewer is always shown in full.
 */
const val TIERS_SHOWN = 3

/** Smallest rung price on the ladder — the number the fold-line leads with. */
fun lowestRung(service: ServiceCard): Double? =
    service.priceTiers.mapNotNull { it.unitPrice }.minOrNull()

/**
 * The footer repeats the headline price under the same inspection rule as the price card, offers
 * the booking action, and adds a hint for signed-out users.
 */
@Composable
private fun BookFoot(service: ServiceCard, signedOut: Boolean, onBook: () -> Unit) {
    // The surface background and top divider set the footer apart from the list's background above
    // it.
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        Divider()
        // navigationBarsPadding keeps the button clear of the system navigation bar when content
        // draws edge to edge.
        Column(
            Modifier
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The label takes weight(1f), which pushes the price to the far end of the row.
            // softWrap = false keeps the price on one line instead of letting it break under a
            // long label.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (service.needsInspection) "السعر" else "لكل ${service.unitLabel ?: "وحدة"}",
                    Modifier.weight(1f),
                    color = inkMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    if (service.needsInspection) "يُحدَّد بعد المعاينة" else money(service.basePrice),
                    color = squeegee,
                    softWrap = false,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The action is enabled whatever signedOut is, so signed-out users can still start
            // booking.
            PrimaryAction("احجز هذه الخدمة", onClick = onBook)
            // The hint is extra text only and changes nothing about what onBook does.
            if (signedOut) {
                Text(
                    "املأ تفاصيل الحجز أولاً — ننشئ الحساب في الخطوة الأخيرة.",
                    Modifier.fillMaxWidth(),
                    color = inkMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
