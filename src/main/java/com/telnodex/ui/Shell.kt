/*
 * Builds the app's root screen: a one-time intro, then a shell that shows one screen chosen from a
 * tab plus a list used as a back stack. Shell keeps the navigation state (stack, tab, and a
 * one-shot job filter and stage), derives the visible destination from it, and hands screens
 * lambdas that push, pop, replace or switch tabs. Effects keyed on sign-in state and on incoming
 * open requests reset or redirect that state and drive push setup. Frame draws the top bar and
 * TabBar around the content, and Swap animates between destinations using the stack depth to pick
 * a direction.
 */
package com.telnodex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.telnodex.data.NewLogin
import com.telnodex.data.Repo
import com.telnodex.push.Push
import com.telnodex.ui.art.CleanIcons
import com.telnodex.ui.auth.AuthScreen
import com.telnodex.ui.booking.BookingScreen
import com.telnodex.ui.home.HomeScreen
import com.telnodex.ui.home.JobStage
import com.telnodex.ui.intro.IntroScreen
import com.telnodex.ui.jobs.JobDetailScreen
import com.telnodex.ui.jobs.JobFilter
import com.telnodex.ui.jobs.JobsScreen
import com.telnodex.ui.jobs.RateTeamScreen
import com.telnodex.ui.money.InvoiceDetailScreen
import com.telnodex.ui.money.InvoicesScreen
import com.telnodex.ui.notifications.NotificationsScreen
import com.telnodex.ui.profile.MyDetailsScreen
import com.telnodex.ui.profile.ProfileScreen
import com.telnodex.ui.services.ServiceDetailScreen
import com.telnodex.ui.services.ServicesScreen
import com.telnodex.ui.staff.StaffCheckScreen
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.squeegee

/**
 * The intro flag is read once when Shell first composes and is written only by the intro's onDone.
 */
private const val UI_PREFS = "cleanit.ui"
private const val KEY_INTRO = "introSeen"
private const val STAFF_CHECK_TITLE = "التحقق من موظف"

/**
 * The list order is the cell order TabBar lays out and the index it uses to place the indicator;
 * only the Profile label depends on sign-in.
 */
private fun tabs(signedIn: Boolean) = listOf(
    Tab(Dest.Home, "الرئيسية", CleanIcons.house),
    Tab(Dest.Services, "الخدمات", CleanIcons.bucket),
    Tab(Dest.Jobs, "طلباتي", CleanIcons.jobs),
    Tab(Dest.Invoices, "الفواتير", CleanIcons.receipt),
    Tab(Dest.Profile, if (signedIn) "حسابي" else "بياناتي", CleanIcons.person)
)

/**
 * This is a when expression with no else branch, so every new Dest case needs a title here. The
 * Home and SignIn titles are computed but never shown, because Shell draws those screens bare.
 */
private fun titleOf(dest: Dest, signedIn: Boolean): String = when (dest) {
    Dest.Home -> "كلين إت"
    Dest.Services -> "الخدمات"
    Dest.Jobs -> "طلباتي"
    Dest.Invoices -> "الفواتير"
    Dest.Profile -> if (signedIn) "حسابي" else "بياناتي"
    is Dest.Booking -> "حجز موعد"
    is Dest.Job -> "تفاصيل الطلب"
    is Dest.Invoice -> "الفاتورة"
    is Dest.RateTeam -> "قيّم الفريق"
    is Dest.ServiceInfo -> "تفاصيل الخدمة"
    Dest.Notifications -> "الإشعارات"
    Dest.StaffCheck -> STAFF_CHECK_TITLE
    Dest.SignIn -> "تسجيل الدخول"
}

// Opens the dialer; devices without one are ignored.
fun dial(context: Context, number: String) {
    // ACTION_DIAL only fills the number into the dialer and does not place the call.
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    } catch (_: ActivityNotFoundException) {
    }
}

/** Root navigation: five tabs + a detail stack. No navigation library — a list is the stack. */
@Composable
fun Shell(
    repo: Repo,
    openRequest: String? = null,
    onRequestOpened: () -> Unit = {},
    openPassword: Boolean = false,
    onPasswordOpened: () -> Unit = {}
) {
    val context = LocalContext.current
    // Each change of signedIn recomposes Shell and restarts every LaunchedEffect keyed on it.
    val signedIn by repo.session.signedIn.collectAsState()

    // Notification permission request; the result is not used.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Asks for the notification permission only when Push says it should, and records the ask.
    fun askPush(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
        // The ask is recorded before launching, whatever the user answers, because the result
        // callback above ignores it.
        if (Push.shouldAsk(context)) {
            Push.markAsked(context)
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // The guest topic is joined in both states.
    LaunchedEffect(signedIn) {
        // A change of signedIn cancels this coroutine before the next run starts.
        Push.joinGuestTopic(context)
        if (!signedIn) {
            // Signed out: drop the previous account's push state and login check.
            Push.clear(context)
            NewLogin.clear()
            return@LaunchedEffect
        }

        // Signed in: check for a new login before syncing push and asking for permission.
        NewLogin.check(repo)
        Push.sync(context, force = true)
        askPush(context, askPermission)
    }

    // An empty list means the current tab's root is shown, and the last element is the visible
    // screen. Lists are replaced rather than mutated, so each assignment is what triggers
    // recomposition.
    val stack = remember { mutableStateOf<List<Dest>>(emptyList()) }
    val tab = remember { mutableStateOf<Dest>(Dest.Home) }
    // These are one-shot hand-offs to JobsScreen: Home or Profile sets them before switching to
    // Jobs, and JobsScreen's onOpened clears them.
    val jobFilter = remember { mutableStateOf<JobFilter?>(null) }
    val jobStage = remember { mutableStateOf<JobStage?>(null) }
    // A change of sign-in state empties the detail stack and returns to Home.
    val lastSignedIn = remember { mutableStateOf(signedIn) }
    // The comparison keeps this effect's first run from resetting anything. For example, starting
    // signed in does not reset; signing out later (false against true) clears the stack and
    // selects Home.
    LaunchedEffect(signedIn) {
        if (signedIn != lastSignedIn.value) {
            lastSignedIn.value = signedIn
            stack.value = emptyList()
            tab.value = Dest.Home
        }
    }
    // An open request shows that job on the Jobs tab, then is reported as handled.
    LaunchedEffect(openRequest) {
        // A null request does nothing. The whole stack is replaced by a single Job screen, so back
        // leads to the Jobs root and then to Home. Passing the same id again does not change the
        // key, so it will not rerun.
        val id = openRequest ?: return@LaunchedEffect
        tab.value = Dest.Jobs
        stack.value = listOf(Dest.Job(id))
        onRequestOpened()
    }
    // A password request goes to the profile when signed in; otherwise it is reported as handled.
    LaunchedEffect(openPassword, signedIn) {
        if (!openPassword) return@LaunchedEffect
        if (signedIn) {
            tab.value = Dest.Profile
            stack.value = emptyList()
        } else {
            onPasswordOpened()
        }
    }

    // The effects above are already launched, so while the intro shows, an open request is still
    // consumed, and the app lands on that job once the intro is done.
    val prefs = remember { context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE) }
    val introSeen = remember { mutableStateOf(prefs.getBoolean(KEY_INTRO, false)) }
    if (!introSeen.value) {
        IntroScreen(onDone = {
            prefs.edit { putBoolean(KEY_INTRO, true) }
            introSeen.value = true
        })
        // Nothing below, including BackHandler, is composed while the intro is showing.
        return
    }

    // Example: tab Jobs with stack [Job(a), Invoice(b)] shows Invoice(b) under the title
    // "الفاتورة". With an empty stack the tab itself is shown.
    val current = stack.value.lastOrNull() ?: tab.value
    // push appends to the stack, and pop drops the last entry; popping an empty stack leaves it
    // empty.
    val push: (Dest) -> Unit = { stack.value = stack.value + it }
    val pop: () -> Unit = { stack.value = stack.value.dropLast(1) }
    // Back steps out of the detail stack one screen at a time; on another tab's root it
    // returns to Home, and only on Home does it fall through to leave the app.
    val onHome = stack.value.isEmpty() && tab.value == Dest.Home
    BackHandler(enabled = !onHome) {
        if (stack.value.isNotEmpty()) stack.value = stack.value.dropLast(1) else tab.value = Dest.Home
    }

    val isTabRoot = stack.value.isEmpty()
    // The tab bar is visible only at a tab root, so the stack is already empty when a tab is
    // tapped; clearing it anyway keeps the stack tied to the chosen tab.
    val select: (Dest) -> Unit = { stack.value = emptyList(); tab.value = it }
    val title = titleOf(current, signedIn)
    // A null onBack makes Frame draw a spacer instead of the back button.
    val back = if (isTabRoot) null else pop
    // Home and sign-in are shown without the top bar.
    val bare = current == Dest.SignIn || current == Dest.Home
    Frame(
        title = title,
        onBack = back,
        tabsVisible = isTabRoot,
        signedIn = signedIn,
        selectedTab = if (isTabRoot) tab.value else null,
        onTab = select,
        bare = bare
    ) {
    // The stack size serves as depth: push raises it, pop lowers it, and a tab switch stays at 0,
    // which Swap treats as forward.
    Swap(current, stack.value.size) { dest ->
        when (dest) {
            Dest.Home -> HomeScreen(
                repo = repo,
                onServices = { tab.value = Dest.Services; stack.value = emptyList() },
                onBook = { push(Dest.Booking(it)) },
                onServiceInfo = { push(Dest.ServiceInfo(it)) },
                onOpenJob = { push(Dest.Job(it)) },
                onJobs = { tab.value = Dest.Jobs; stack.value = emptyList() },
                onJobFilter = { filter -> jobFilter.value = filter; tab.value = Dest.Jobs; stack.value = emptyList() },
                onOpenStage = { stage -> jobStage.value = stage; tab.value = Dest.Jobs; stack.value = emptyList() },
                onNotifications = { push(Dest.Notifications) },
                onStaffCheck = { push(Dest.StaffCheck) },
                onDial = DialAction(context)
            )
            Dest.StaffCheck -> StaffCheckScreen(
                repo = repo,
                signedIn = signedIn,
                onDial = DialAction(context)
            )
            Dest.Notifications -> NotificationsScreen(
                repo = repo,
                onOpenJob = { push(Dest.Job(it)) },
                onServices = { tab.value = Dest.Services; stack.value = emptyList() }
            )
            Dest.Services -> ServicesScreen(repo, { service -> push(Dest.ServiceInfo(service.id)) })
            Dest.Jobs -> JobsScreen(
                repo = repo,
                onOpenJob = { push(Dest.Job(it)) },
                onBook = { tab.value = Dest.Services; stack.value = emptyList() },
                opening = jobFilter.value,
                openingStage = jobStage.value,
                onOpened = { jobFilter.value = null; jobStage.value = null }
            )
            Dest.Invoices -> InvoicesScreen(repo) { push(Dest.Invoice(it)) }
            // Profile can also be pushed from job detail; it then appears on the stack with a back
            // button and no tabs, and it branches on sign-in the same way.
            Dest.Profile -> if (signedIn) {
                ProfileScreen(
                    repo = repo,
                    onOwed = { jobFilter.value = JobFilter.ALL; tab.value = Dest.Jobs; stack.value = emptyList() },
                    passwordOpening = openPassword,
                    onPasswordOpened = onPasswordOpened
                )
            } else {
                MyDetailsScreen(
                    repo = repo,
                    onSignIn = { push(Dest.SignIn) },
                    onCheckStaff = { push(Dest.StaffCheck) },
                    onCall = DialAction(context)
                )
            }
            Dest.SignIn -> AuthScreen(repo = repo, onBack = { pop() })
            // Booking replaces the service detail screen on the stack.
            is Dest.ServiceInfo -> ServiceDetailScreen(
                repo,
                dest.id,
                false,
                { stack.value = stack.value.dropLast(1) + Dest.Booking(it) },
                {}
            )
            is Dest.Booking -> BookingScreen(
                repo = repo,
                serviceId = dest.serviceId,
                // Booked: replace the booking screen with the new job, then ask for notifications.
                onBooked = { jobId, photos ->
                    stack.value = stack.value.dropLast(1) + Dest.Job(jobId, photos, fresh = true)
                    Push.joinGuestTopic(context)
                    askPush(context, askPermission)
                }
            )
            is Dest.Job -> JobDetailScreen(
                repo,
                dest.id,
                dest.sendPhotos,
                dest.fresh,
                { push(Dest.Invoice(it)) },
                { push(Dest.Profile) },
                { push(Dest.RateTeam(it)) }
            )
            is Dest.RateTeam -> RateTeamScreen(repo, dest.jobId)
            is Dest.Invoice -> InvoiceDetailScreen(repo, dest.id)
        }
    }
    }
}

/** Pinned top bar, floating pill tab bar (indicator glides between tabs). */
@Composable
private fun Frame(
    title: String,
    onBack: (() -> Unit)?,
    tabsVisible: Boolean,
    signedIn: Boolean,
    selectedTab: Dest?,
    onTab: (Dest) -> Unit,
    bare: Boolean = false,
    content: @Composable () -> Unit
) {
    // The column stacks the optional top bar, a 1dp divider, the content filling the remaining
    // height, and the tab bar. statusBarsPadding applies only when the top bar is drawn.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (!bare) Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .statusBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 10dp spacer follows in both branches, so the title starts 10dp after the button or
            // 10dp from the edge.
            if (onBack != null) {
                Box(
                    Modifier.size(40.dp)
                        .background(MaterialTheme.colorScheme.background, RoundedCornerShape(12.dp))
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = squeegee) }
                Spacer(Modifier.width(10.dp))
            } else Spacer(Modifier.width(10.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        }
        if (!bare) Box(Modifier.fillMaxWidth().height(1.dp).background(outline))

        // Content takes the remaining space; the tab bar sits below it.
        Box(Modifier.weight(1f)) { content() }
        if (tabsVisible) {
            TabBar(tabs(signedIn), selectedTab, onTab)
        }
    }
}

/** Floating pinned pill: all five labels always shown, one indicator glides. */
@Composable
private fun TabBar(tabs: List<Tab>, selected: Dest?, onTab: (Dest) -> Unit) {
    val animations = LocalAnimationsEnabled.current
    // A selection that matches no tab gives -1, which is coerced to 0 so the indicator sits on the
    // first cell. Shell passes a selection only at a tab root, which is also the only time this
    // bar is shown.
    val index = tabs.indexOfFirst { it.dest == selected }.coerceAtLeast(0)
    Box(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 10.dp)
    ) {
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .shadow(14.dp, RoundedCornerShape(22.dp), ambientColor = deepwater, spotColor = deepwater)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(22.dp))
                .padding(6.dp)
        ) {
            // maxWidth is measured inside the 6dp padding. Example: 340dp gives 68dp cells, and
            // index 3 puts the indicator at 204dp. offset follows the layout direction just as Row
            // does, so the pill and cells stay aligned right to left.
            val cell = maxWidth / tabs.size
            val indicator by animateDpAsState(
                targetValue = cell * index,
                animationSpec = if (animations) spring(0.72f, 400f) else tween(0),
                label = "pill"
            )
            // The pill is as tall as a TabItem (54dp), and the padding after width leaves a
            // visible width of cell minus 6dp.
            Box(
                Modifier.align(Alignment.CenterStart).offset(x = indicator)
                    .width(cell).height(54.dp).padding(horizontal = 3.dp)
                    .background(deepwater, RoundedCornerShape(16.dp))
            )
            // Each item is weighted equally, so each cell width matches the cell value the
            // indicator moves by.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                tabs.forEachIndexed { i, tab ->
                    TabItem(tab, selected = i == index && selected != null, Modifier.weight(1f)) { onTab(tab.dest) }
                }
            }
        }
    }
}

@Composable
private fun TabItem(tab: Tab, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val animations = LocalAnimationsEnabled.current
    // White labels sit on the deepwater pill; unselected labels use inkMuted.
    val hue = if (selected) Color.White else inkMuted
    // A damping ratio of 0.55 overshoots, so lift briefly passes 1 and the icon briefly grows past
    // 1.12x.
    val lift by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (animations) spring(0.55f, 1500f) else tween(0),
        label = "lift"
    )
    // With indication set to null there is no ripple; the gliding pill and the icon lift are the
    // only tap feedback.
    val press = remember { MutableInteractionSource() }
    Column(
        modifier.height(54.dp).clickable(interactionSource = press, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Icon(
            tab.icon, null,
            modifier = Modifier.size(22.dp).graphicsLayer {
                // The icon lifts and grows while the label stays in place.
                translationY = -2.dp.toPx() * lift
                scaleX = 1f + 0.12f * lift
                scaleY = 1f + 0.12f * lift
            },
            tint = if (selected) citrus else hue
        )
        Spacer(Modifier.height(3.dp))
        Text(tab.label, color = hue, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * Direction-aware scale between screens: going deeper (or staying at the same depth) the new
 * screen scales up from 95%, going back it scales down from 104%; the old screen fades out.
 * With animations off the switch is instant.
 */
@Composable
private fun Swap(dest: Dest, depth: Int, content: @Composable (Dest) -> Unit) {
    // lastDepth survives recomposition, so forward compares the new depth with the previous one.
    // Example: going from 2 to 1 gives false, so the screen scales in from 1.04.
    val animations = LocalAnimationsEnabled.current
    val lastDepth = remember { mutableStateOf(depth) }
    val forward = depth >= lastDepth.value
    // Record the new depth once the direction has been worked out.
    remember(depth) { lastDepth.value = depth; depth }

    // The fade-out takes half the duration (140ms); with animations off, both durations are 0.
    val duration = if (animations) 280 else 0
    AnimatedContent(
        targetState = dest,
        transitionSpec = {
            val scale = if (forward) 0.95f else 1.04f
            (fadeIn(tween(duration)) + scaleIn(tween(duration, easing = settle), initialScale = scale))
                .togetherWith(fadeOut(tween(duration / 2)))
        },
        label = "screen"
    ) { content(it) }
}
