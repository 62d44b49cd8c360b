/*
 * Renders the services catalogue tab. It gets a ServicesViewModel bound to the given Repo, asks it
 * to load, and switches on the collected Load state between a spinner, a failure with retry, and
 * the ready list. In the ready state it counts categories with categoriesOf, filters with narrow
 * by the typed query and the chosen category, and groups the result into headed sections of cards.
 * The query is plain remembered state, but the category survives configuration changes. A change
 * to either one scrolls the list back to the top. The hero picture, promises and why-us block
 * appear only when neither a query nor a category narrows the list.
 */
package com.telnodex.ui.services

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.telnodex.R
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.Brand
import com.telnodex.ui.Load
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Chip
import com.telnodex.ui.components.Empty
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.PhotoPanel
import com.telnodex.ui.components.orbitMark
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.onCitrus
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.money
import com.telnodex.ui.duration
import com.telnodex.ui.nextTierHint

/**
 * The services tab — the full catalogue.
 * It does no navigation of its own — it opens the details through [onPick].
 */
@Composable
fun ServicesScreen(
    repo: Repo,
    /** Picks the service whose details to open. */
    onPick: (ServiceCard) -> Unit,
    /** The text of the card's button. */
    ctaLabel: String = "احجز",
) {
    // viewModel keeps the instance in the current ViewModelStoreOwner, so the factory lambda runs
    // only the first time; a later recomposition with a different repo still gets the first view
    // model.
    val vm: ServicesViewModel = viewModel { ServicesViewModel(repo) }
    // Each emission of vm.state recomposes the when below, so a Busy → Ready or Busy → Broken
    // transition switches the whole screen.
    val state by vm.state.collectAsState()

    // Held with remember only, so unlike the category the query is lost on a configuration change
    // and starts blank again.
    var query by remember { mutableStateOf("") }
    // Saved across configuration changes; without it the filter falls back to "الكل" (all).
    val categoryState = rememberSaveable { mutableStateOf<String?>(null) }
    // The MutableState object itself is passed to chipItems below, so the chips can write the
    // saved category; the delegate serves the reads here and the reset from the all chip.
    var category by categoryState
    // Keyed on Unit, so it runs each time this screen enters composition, and returning to the tab
    // triggers another load; the retry in Failed calls the same load.
    LaunchedEffect(Unit) { vm.load() }

    when (val s = state) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Failed(s.message, offline = s.offline) { vm.load() }
        }
        is Load.Ready -> {
            val all = s.value
            // Recomputed only when the list instance changes. For example, cards in categories A,
            // A and B plus one with no category give [(A, 2), (B, 1)], in order of first
            // appearance.
            val categories = remember(all) { categoriesOf(all) }
            // Drops a filter for a category that no longer exists after loading.
            val active = category?.takeIf { cat -> categories.any { it.first == cat } }
            // Gets active rather than category, so a saved category that vanished does not filter
            // everything out. The saved value itself stays until a chip changes it.
            val shown = remember(all, query, active) { narrow(all, query, active) }
            // Each card's place in the catalogue staggers its reveal.
            val order = remember(all) { all.withIndex().associate { (i, s) -> s.id to i } }

            // The header column is outside the LazyColumn and the list takes the remaining height
            // through weight(1f), so only the cards scroll.
            Column(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            ) {
                // Fixed header — it does not scroll with the cards.
                Column(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each keystroke updates query, which is a key of the remember above, so
                    // narrow runs again for every change.
                    Field(
                        query,
                        { query = it },
                        label = "ابحث عن خدمة",
                        imeAction = ImeAction.Search,
                    )
                    // Shown only when there is more than one category.
                    if (categories.size > 1) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The count is the size of the whole catalogue, not of the search
                            // results. The chip is selected whenever active is null, including
                            // when a saved category no longer exists.
                            item {
                                Chip(
                                    "الكل ${all.size}",
                                    active == null,
                                    onClick = { category = null },
                                )
                            }
                            // Gets active rather than category, so the highlighted chip always
                            // matches the filter actually applied.
                            chipItems(categories, active, categoryState)
                        }
                    }
                }

                // When the search or the category changes, the list goes back to the top.
                val listState = rememberLazyListState()
                // Runs on first composition too. Because it is keyed on active, a saved category
                // that disappears after a reload also resets the scroll.
                LaunchedEffect(query, active) { listState.scrollToItem(0) }

                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp, end = 16.dp, top = 12.dp, bottom = 28.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The brand picture shows only with no search and no filter.
                    if (query.isBlank() && active == null) item(content = revealCatalogueHero)
                    // With a blank query and no category this can only happen when the catalogue
                    // itself is empty, and then the hero and promise items still surround the
                    // message.
                    if (shown.isEmpty()) item {
                        Empty("لا توجد خدمة تطابق بحثك", "جرّب كلمة أخرى")
                    } else {
                        // Each category gets a heading, then its cards; the empty one has no heading.
                        val grouped = shown.groupBy { it.categoryName.orEmpty() }
                        // groupBy keeps the order in which categories first appear in shown, so
                        // sections follow catalogue order. Each name occurs once, so no two
                        // heading keys collide. Cards without a category form one group with no
                        // heading.
                        grouped.forEach { (name, group) ->
                            if (name.isNotBlank()) item(key = "h:$name") {
                                Row(
                                    Modifier.fillMaxWidth().padding(top = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(name, style = MaterialTheme.typography.titleMedium, color = inkMuted)
                                    Spacer(Modifier.width(8.dp))
                                    // Counts the filtered group, so while searching it can be
                                    // smaller than the chip's count for the same category.
                                    Text("${group.size}", style = MaterialTheme.typography.labelLarge, color = inkMuted)
                                }
                            }
                            // order is built from all, not shown, so a card's index stays the same
                            // whatever is filtered. If two cards share an id, associate keeps the
                            // later index.
                            cardItems(group, order, ctaLabel, onPick)
                        }
                    }
                    // The promises and "why us" show only with no search and no filter.
                    if (query.isBlank() && active == null) {
                        item(content = spacerItem)
                        item {
                            // Brand.PROMISE always comes first, followed by the two fixed lines in
                            // this order.
                            Promises(
                                items = listOf(Brand.PROMISE) + listOf(
                                    "شفافية في التسعير قبل أي التزام.",
                                    "خطوة على يدك — تُلغي متى شئت حتى قبل التفعيل.",
                                ),
                            )
                        }
                        item(content = revealWhyUs)
                    }
                }
            }
        }
    }
}

/** The categories and the number of services in each, leaving out the empty category. */
fun categoriesOf(all: List<ServiceCard>): List<Pair<String, Int>> =
    all.groupBy { it.categoryName.orEmpty() }
        .filterKeys { it.isNotBlank() }
        .map { (name, items) -> name to items.size }

/** Filters by category, then searches the name, English name and description, ignoring case. */
fun narrow(all: List<ServiceCard>, query: String, category: String?): List<ServiceCard> =
    all.filter { s ->
        (category == null || s.categoryName == category) &&
            (query.isBlank() ||
                s.name.orEmpty().contains(query, ignoreCase = true) ||
                s.nameEn.orEmpty().contains(query, ignoreCase = true) ||
                s.description.orEmpty().contains(query, ignoreCase = true))
    }

/** The brand picture at the top of the catalogue. */
@Composable
fun CatalogueHero() {
    // Modifier.align(Alignment) is only available in a BoxScope, so the content lambda of
    // PhotoPanel has that receiver. BottomStart puts the title at the bottom right under a
    // right-to-left layout.
    PhotoPanel(R.drawable.hero_spray, height = 156.dp, scrim = 0.62f) {
        Text(
            "خدماتنا",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
        )
    }
}

/**
 * A service card: picture and name, then the description, then the price, the duration and the
 * action button.
 */
@Composable
fun ServiceRow(
    service: ServiceCard,
    ctaLabel: String,
    onClick: () -> Unit,
) {
    Card(onClick = onClick) {
        PhotoPanel(
            Brand.photoFor(service.icon),
            height = 118.dp,
            scrim = 0.48f,
            align = Alignment.TopCenter,
            contentDescription = service.name,
        ) {
            // A card with no name shows a dash on its picture instead of an empty title.
            Text(
                service.name ?: "—",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
            )
        }
        // A blank or missing description drops its spacer along with the text, so the card has no
        // empty gap above the price row.
        if (!service.description.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                service.description,
                color = inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(
                    money(service.basePrice),
                    color = squeegee,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A null unitLabel falls back to a generic word for "unit". The duration is always
                // shown after the separator.
                Text(
                    "لكل ${service.unitLabel ?: "وحدة"} · ${duration(service.durationMinutes)}",
                    color = inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The hint about the next price tier, if there is one.
                nextTierHint(service, 1.0)?.let { hint ->
                    Text(hint, color = settled, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The weighted spacer takes all free width, pushing the button to the end edge.
            Spacer(Modifier.weight(1f))
            // The button is a styled Row with no click handler of its own; a tap anywhere on the
            // card goes to the Card's onClick.
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).background(citrus)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    ctaLabel,
                    color = onCitrus,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(4.dp))
                // The auto-mirrored arrow flips in right-to-left layouts. It has no content
                // description because the label beside it already names the action.
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(15.dp), tint = onCitrus)
            }
        }
    }
}

/** The promises — the brand picture, then each promise with a check mark. */
@Composable
private fun Promises(items: List<String>) {
    Card {
        // The picture comes first and the promise rows are stacked under it inside the same card.
        PhotoPanel(R.drawable.crew_office, height = 140.dp, content = photoPanelOverlay)
        items.forEach { p ->
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each row's top padding spaces it from the picture or from the previous row, so
                // no extra spacer is needed.
                Icon(Icons.Default.CheckCircle, null, Modifier.size(17.dp), tint = settled)
                Spacer(Modifier.width(9.dp))
                Text(p, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Why us — the brand's pillars, numbered, below the catalogue. */
@Composable
fun WhyUs() {
    // A light background with the brand's orbit mark.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(foam)
            .orbitMark(alpha = 0.16f, scale = 0.8f)
            .padding(18.dp),
    ) {
        Eyebrow("مميزاتنا")
        Spacer(Modifier.height(8.dp))
        Text("لماذا لمعة؟", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(14.dp))
        // Brand.PILLARS order sets both the drawing order and the numbers shown.
        Brand.PILLARS.forEachIndexed { i, p ->
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.size(26.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(squeegee),
                    contentAlignment = Alignment.Center,
                ) {
                    // i is zero-based, so the first pillar shows 1.
                    Text("${i + 1}", color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(2.dp))
                    Text(p.body, color = inkMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The spacer goes only between pillars, so there is no trailing gap before the
            // column's bottom padding.
            if (i < Brand.PILLARS.lastIndex) Spacer(Modifier.height(14.dp))
        }
    }
}
