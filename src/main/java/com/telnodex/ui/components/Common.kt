package com.telnodex.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.telnodex.ui.ShimmerBlock
import com.telnodex.ui.isolate
import com.telnodex.ui.LocalAnimationsEnabled
import com.telnodex.ui.art.serviceGlyph
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.grime
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.onCitrus
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.squeegeeDark
import com.telnodex.ui.theme.warn
import com.telnodex.ui.theme.warnPale

// ─────────────────────────────────────────────────────────────
// COMMON: shared UI primitives composed by the feature screens.
// ─────────────────────────────────────────────────────────────

/**
 * The shared card surface: clipped to the large shape, filled with the
 * surface color and bounded by a 1dp `outline` keyline. A non-null
 * onClick makes the whole card tappable, with a slight scale on press.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same source feeds both the pressed state and the clickable below; if clickable got its
    // own source, pressed would never turn true and the card would not scale. Without onClick
    // nothing is clickable, so pressed stays false.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With animations disabled the press-scale snaps instead of animating.
    val animsEnabled = LocalAnimationsEnabled.current
    // A 0.985 target shrinks a 400dp-wide card to about 394dp on screen. graphicsLayer scaling
    // leaves the layout size unchanged, so neighbours do not shift during the press.
    val scale by animateFloatAsState(
        targetValue = if (pressed && onClick != null) 0.985f else 1f,
        animationSpec = tween(if (animsEnabled) 110 else 0),
        label = "cardPress",
    )
    // One shape serves both clip and border, so the 1dp keyline follows the clipped corners. Clip
    // comes before background and clickable so the fill and ripple stay inside the corners;
    // padding comes last so the padded edge is tappable too.
    val shape = MaterialTheme.shapes.large
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Scale is read inside the graphicsLayer block, so animation
            // frames don't recompose the card.
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, outline, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClick = onClick,
                ) else Modifier,
            )
            .padding(16.dp),
        content = content,
    )
}

/**
 * A section title with an optional "view all"-style action.
 * [actionLabel] + [onAction] appear at the row's end when both are given.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The spacer's weight takes all spare width, keeping the title at the start and the action at
    // the end.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) pushes the action to the end of the row.
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.weight(1f))
        // Both are required; a label without a handler, or the reverse, shows no action.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, color = squeegee, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(2.dp))
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = squeegee,
                )
            }
        }
    }
}

/** Full citrus-filled action. [busy] shows an inline spinner and disables the tap. */
@Composable
fun PrimaryAction(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // busy also blocks taps, and the fill and label color follow this combined flag, so a busy
    // button looks disabled.
    val active = enabled && !busy
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (active) citrus else grime.copy(alpha = 0.3f))
            .clickable(enabled = active, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        // The 52dp minimum height keeps the button from shrinking when the label is swapped for
        // the 22dp spinner.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = onCitrus,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                label,
                color = if (active) onCitrus else inkMuted,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Outlined affordance for secondary/destructive actions. */
@Composable
fun SecondaryAction(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // Destructive draws a warn outline + warn text.
    val tone = if (destructive) warn else squeegee
    // There is no fill, so the parent's background shows through. When disabled, the border falls
    // back to outline even for destructive actions.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(MaterialTheme.shapes.medium)
            .border(1.5.dp, if (enabled) tone else outline, MaterialTheme.shapes.medium)
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled secondary reads muted: inkMuted text.
        Text(
            label,
            color = if (!enabled) inkMuted else tone,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A selectable chip: surface fill and a neutral `outline` edge at rest;
 * when selected, a rinse-pale fill, squeegee edge and dark-squeegee label.
 */
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The corner radius is a fixed 10dp, not taken from the theme shapes. padding follows
    // clickable, so the chip's padding is tappable.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (selected) rinsePale else MaterialTheme.colorScheme.surface)
            .border(1.dp, if (selected) squeegee else outline, shape)
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Disabled chips dim the label to half alpha.
        Text(
            label,
            color = if (!enabled) inkMuted.copy(alpha = 0.5f)
                    else if (selected) squeegeeDark else inkMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A text-entry field: an outlined text field with an optional
 * placeholder hint and an inline error below it.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    singleLine: Boolean = true,
    error: String? = null,
    imeAction: ImeAction = if (singleLine) ImeAction.Next else ImeAction.Default,
    onDone: (() -> Unit)? = null,
    // Only for numeric-only inputs (amounts).
    ltr: Boolean = false,
) {
    // onDone clears focus, which hides the keyboard, before calling the caller's onDone. onSearch
    // only clears focus. Other IME actions, such as the default Next for single-line fields, keep
    // the text field's default handling.
    val focus = LocalFocusManager.current
    var style = MaterialTheme.typography.bodyLarge
    // style is copied, not mutated, so the shared theme typography stays unchanged.
    if (ltr) {
        // Numeric input: end-aligned and laid out left to right.
        style = style.copy(textAlign = TextAlign.End, textDirection = TextDirection.Ltr)
    }
    Column(modifier.fillMaxWidth()) {
        // When hint is null, let yields null, so no placeholder slot is passed at all.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = style,
            label = { Text(label, style = MaterialTheme.typography.bodyMedium) },
            placeholder = hint?.let {
                {
                    Text(
                        it,
                        color = inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            isError = error != null,
            singleLine = singleLine,
            visualTransformation = if (secret) PasswordVisualTransformation()
                                   else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
            keyboardActions = KeyboardActions(
                onDone = { focus.clearFocus(); onDone?.invoke() },
                onSearch = { focus.clearFocus() },
            ),
            shape = MaterialTheme.shapes.medium,
        )
        // isError and this message share one condition, so the red outline never shows without its
        // text.
        if (error != null) {
            Text(
                error,
                color = warn,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
            )
        }
    }
}

/**
 * Loading shell: [cards] shimmering skeleton cards (a title bar, a
 * value line and two meta lines each) in place of a bare spinner.
 */
@Composable
fun Loading(modifier: Modifier = Modifier, cards: Int = 3) {
    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // repeat runs zero times for zero or negative cards. Each card's inner height works out to
        // 161dp (96+12+15+8+11+8+11) for the first and 75dp (10+12+15+8+11+8+11) for the rest,
        // plus 32dp of padding.
        repeat(cards) { index ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, outline, MaterialTheme.shapes.large)
                    .padding(16.dp),
            ) {
                // The first card's top block is taller than the rest.
                ShimmerBlock(Modifier.fillMaxWidth().height(if (index == 0) 96.dp else 10.dp))
                Spacer(Modifier.height(12.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.55f).height(15.dp))
                Spacer(Modifier.height(8.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.8f).height(11.dp))
                Spacer(Modifier.height(8.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.35f).height(11.dp))
            }
        }
    }
}

/** A visible loading indicator for any data screen. */
@Composable
fun Spinner(modifier: Modifier = Modifier) {
    // It fills the available space so the indicator is centered on the whole screen area, not at
    // the top.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = squeegee, strokeWidth = 3.dp)
    }
}

/**
 * Calm failure state. [offline] swaps the icon to cloud-off; the retry
 * affordance appears when [onRetry] is supplied.
 */
@Composable
fun Failed(
    message: String,
    modifier: Modifier = Modifier,
    offline: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The non-offline case uses the Settings icon; both variants share the warn tint on
        // warnPale.
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(warnPale),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative; the message text below carries the meaning.
            Icon(
                if (offline) Icons.Filled.CloudOff else Icons.Filled.Settings,
                null,
                tint = warn,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            message,
            color = inkMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        if (onRetry != null) {
            Spacer(Modifier.height(16.dp))
            // The retry label is fixed here, not a parameter, so every Failed screen shows the
            // same text.
            SecondaryAction(label = "إعادة المحاولة", onClick = onRetry)
        }
    }
}

/**
 * Empty state, the counterpart to [Loading] and [Failed]: a centered
 * title and body under a cleaning-services glyph in a foam bubble. An
 * optional [actionLabel] with [onAction] renders a [PrimaryAction].
 */
@Composable
fun Empty(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(foam),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is fixed to cleaning services; callers change only the text and the
            // action.
            Icon(Icons.Filled.CleaningServices, null, tint = squeegee)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            color = inkMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // As in SectionHeader, the action appears only when both label and handler are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            PrimaryAction(label = actionLabel, onClick = onAction)
        }
    }
}

/** Label/value row used on detail screens. */
@Composable
fun KeyValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
    emphasise: Boolean = false,
    // Optional sequence number shown before the label via [RowNumber].
    number: Int? = null,
) {
    // Top alignment keeps the label level with the first line when the value wraps. RowNumber gets
    // 2dp top padding to sit on that same line.
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (number != null) {
            // The 6dp gap after the number keeps it apart from the fixed-width label.
            RowNumber(number, Modifier.padding(top = 2.dp))
            Spacer(Modifier.width(6.dp))
        }
        // A fixed 110dp label width makes the values of stacked rows start in one column. The
        // weighted value takes the rest of the row and wraps inside it.
        Text(
            label,
            color = inkMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(110.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            color = valueColor,
            style = if (emphasise) MaterialTheme.typography.titleMedium
                    else MaterialTheme.typography.bodyMedium,
            fontWeight = if (emphasise) FontWeight.Bold else null,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A muted sequence number for numbered rows: `labelMedium` with
 * tabular digits, `inkMuted`, centered in a slot at least 20dp wide.
 */
@Composable
fun RowNumber(number: Int, modifier: Modifier = Modifier) {
    // Tabular digits give every digit the same advance, so numbers in stacked rows line up.
    Text(
        isolate(number.toString()),
        color = inkMuted,
        style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
        textAlign = TextAlign.Center,
        // A wide number widens the slot instead of being clipped.
        modifier = modifier.widthIn(min = 20.dp),
    )
}

/** A 1dp hairline in the shared `outline` tone. */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    // A Box with a background is used as the line, so its color follows outline exactly.
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(outline),
    )
}

/**
 * Maps a service icon token to a Material icon. A null or unknown
 * token falls back to the cleaning-services icon.
 */
fun serviceIcon(name: String?): ImageVector = when (name) {
    "restaurant" -> Icons.Filled.Restaurant
    "building" -> Icons.Filled.Apartment
    "wrench" -> Icons.Filled.Build
    "th-large" -> Icons.Filled.Storefront
    "cog" -> Icons.Filled.Settings
    "sun" -> Icons.Filled.WbSunny
    "home" -> Icons.Filled.Home
    "tank" -> Icons.Filled.LocalDrink
    "drink" -> Icons.Filled.LocalDrink
    "receipt" -> Icons.Filled.Receipt
    "weekend" -> Icons.Filled.Weekend
    else -> Icons.Filled.CleaningServices
}

/**
 * The illustrated service glyph: resolves the vector for the [icon]
 * token (optionally refined by service [name]) and draws it at 24dp
 * inside a 44dp rounded bubble. Decorative (`contentDescription = null`).
 */
@Composable
fun ServiceGlyph(
    icon: String?,
    modifier: Modifier = Modifier,
    name: String? = null,
    tint: Color = squeegee,
    background: Color = foam,
) {
    // A 24dp icon in a 44dp box leaves 10dp on each side.
    Box(
        modifier
            .size(44.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            serviceGlyph(icon, name),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(24.dp),
        )
    }
}

/** A vertical stack with a uniform [spacing]. */
@Composable
fun Stack(
    modifier: Modifier = Modifier,
    spacing: androidx.compose.ui.unit.Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacedBy puts spacing only between children, never before the first or after the last.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(spacing)) { content() }
}

/**
 * A collapsible section header: a tappable row with the title, a count,
 * an optional amount and a chevron that flips with [open].
 */
@Composable
fun FoldLine(
    title: String,
    count: Int,
    open: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    sumColor: Color = inkMuted,
) {
    // The click label names the action: collapse when open, show when closed.
    val verb = if (open) "اطوِ " else "اعرض "
    // clip comes before clickable so the ripple keeps the 12dp corners. padding comes after it so
    // the whole padded row is the touch target. The click label is verb + title, and the verb's
    // trailing space separates the two words.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                role = Role.Button,
                onClickLabel = verb + title,
                onClick = onToggle,
            )
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.width(8.dp))
        Text(
            count.toString(),
            color = inkMuted,
            style = MaterialTheme.typography.labelLarge,
        )
        // The weighted spacer pushes the sum and chevron to the end. With no sum, the chevron sits
        // alone at the end.
        Spacer(Modifier.weight(1f))
        if (trailing != null) {
            Text(trailing, color = sumColor, style = MaterialTheme.typography.labelLarge)
        }
        // The icon is decorative because the row's click label already announces the action.
        Icon(
            if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = squeegee,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(22.dp),
        )
    }
}
