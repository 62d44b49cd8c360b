/*
 * Shows a customer's profile screen, driven by a ProfileViewModel built from the given Repo. The
 * screen collects three state flows from it: the load result, the editable details form and the
 * password form. From these it renders a loading view, a retryable failure, or a lazy list of a
 * standing summary, the details card, the password card and a sign-out button, in that order.
 * Field edits go through vm.edit and vm.editPassword as copy transforms, while saving, password
 * change and sign-out are handed to the view model. A caller can ask for the password form to open
 * through passwordOpening and is told through onPasswordOpened once it has been opened.
 */
package com.telnodex.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.collectAsState

import com.telnodex.data.NewLogin
import com.telnodex.data.ProfileView
import com.telnodex.data.Repo
import com.telnodex.data.isLockedAt
import com.telnodex.ui.Load
import com.telnodex.ui.formatPhone
import com.telnodex.ui.isolate
import com.telnodex.ui.money
import com.telnodex.ui.passwordLockedNote
import com.telnodex.ui.components.AreaField
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.warn
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.squeegee

// Index of the password card: past the standing summary and the details card.
private const val PASSWORD_ITEM = 2

@Composable
fun ProfileScreen(
    repo: Repo,
    onOwed: () -> Unit = {},
    passwordOpening: Boolean = false,
    onPasswordOpened: () -> Unit = {},
) {
    // viewModel returns the instance held by the current ViewModelStoreOwner, so the initializer
    // runs only when none exists yet; a different repo passed on a later recomposition is not
    // picked up by an existing view model.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory { initializer { ProfileViewModel(repo) } })
    val load by vm.load.collectAsState()
    val form by vm.form.collectAsState()
    val pw by vm.password.collectAsState()
    // Held with remember rather than rememberSaveable, so the open password form collapses again
    // whenever the screen leaves composition or is recreated by a configuration change.
    var changingPassword by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so the load starts each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // When asked to, open the password form and scroll to it once the profile is loaded.
    val ready = load is Load.Ready
    // Keyed on both values, so the effect reruns when either changes. A request made while the
    // profile is still loading waits until ready turns true, because before that the list items do
    // not exist to scroll to. Example: passwordOpening true while Busy does nothing; then Ready
    // restarts the effect, which opens the form, scrolls to item 2 and reports back.
    LaunchedEffect(passwordOpening, ready) {
        if (passwordOpening && ready) {
            changingPassword = true
            listState.scrollToItem(PASSWORD_ITEM)
            // Reported only after the scroll so the caller can clear its request; while
            // passwordOpening stays true, a later change of ready would run this block again.
            onPasswordOpened()
        }
    }

    // Binding s lets each branch use the smart-cast subtype, such as s.message, s.offline or
    // s.value.
    when (val s = load) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Retry reruns the same load that the first effect started.
            Failed(s.message, onRetry = { vm.load() }, offline = s.offline)
        }
        is Load.Ready -> {
            val view = s.value
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Item 0; the details card is item 1 and the password card is item 2, which
                // PASSWORD_ITEM relies on.
                item { Standing(view = view, onOwed = onOwed) }

                item {
                    Card {
                        SectionHeader("بياناتك")
                        Spacer(Modifier.height(10.dp))
                        Field(
                            value = form.name,
                            onChange = { v -> vm.edit { it.copy(name = v) } },
                            label = "الاسم",
                        )
                        Spacer(Modifier.height(10.dp))
                        Field(
                            value = form.address,
                            onChange = { v -> vm.edit { it.copy(address = v) } },
                            label = "العنوان",
                        )
                        Spacer(Modifier.height(10.dp))
                        AreaField(
                            repo = repo,
                            selected = form.area,
                            onPick = { opt -> vm.edit { it.copy(area = opt) } },
                        )
                        Spacer(Modifier.height(10.dp))
                        Field(
                            value = form.altPhone,
                            onChange = { v -> vm.edit { it.copy(altPhone = v) } },
                            label = "رقم إضافي (اختياري)",
                            keyboard = KeyboardType.Phone,
                            imeAction = ImeAction.Done,
                            onDone = { if (!form.saving) vm.save() },
                        )
                        Spacer(Modifier.height(12.dp))
                        // The phone number is the login name; it is shown but not editable here.
                        KeyValue("رقم الدخول", formatPhone(view.phone).ifBlank { null }?.let(::isolate) ?: "—")
                        Text(
                            "رقم الموبايل هو اسم المستخدم. لتغييره تواصل مع المكتب.",
                            color = inkMuted, style = MaterialTheme.typography.bodySmall,
                        )
                        // The error and success notes are independent, so both appear if both are
                        // set.
                        form.error?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(it, color = warn, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (form.done) {
                            Spacer(Modifier.height(10.dp))
                            Text("حُفظت بياناتك.", color = settled, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(14.dp))
                        // busy follows form.saving, the same flag the Done guard above checks.
                        PrimaryAction("حفظ", onClick = ProfileSaveAction(vm), busy = form.saving)
                    }
                }

                item {
                    Card {
                        SectionHeader("كلمة السر")
                        Spacer(Modifier.height(8.dp))
                        // While the login is locked, show the lock note instead of the form.
                        val lockedUntil = NewLogin.lockedUntil
                        // The lock is checked before changingPassword, so a locked login shows
                        // only the note even when the form was opened, including through
                        // passwordOpening. lockedUntil is read from NewLogin each time this item
                        // composes.
                        if (isLockedAt(lockedUntil)) {
                            Text(passwordLockedNote(lockedUntil), color = inkMuted, style = MaterialTheme.typography.bodyMedium)
                        } else if (!changingPassword) {
                            SecondaryAction("تغيير كلمة السر", onClick = { changingPassword = true })
                        } else {
                            Field(
                                value = pw.old,
                                onChange = { v -> vm.editPassword { it.copy(old = v) } },
                                label = "كلمة السر الحالية",
                                keyboard = KeyboardType.Password, secret = true,
                            )
                            Spacer(Modifier.height(10.dp))
                            Field(
                                value = pw.new,
                                onChange = { v -> vm.editPassword { it.copy(new = v) } },
                                label = "كلمة السر الجديدة",
                                keyboard = KeyboardType.Password, secret = true,
                                imeAction = ImeAction.Done, onDone = {
                                    if (pw.submittable && !pw.busy) vm.changePassword()
                                },
                            )
                            pw.error?.let {
                                Spacer(Modifier.height(10.dp))
                                Text(it, color = warn, style = MaterialTheme.typography.bodyMedium)
                            }
                            if (pw.done) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "تم تغيير كلمة السر، وخرج الحساب من الأجهزة الأخرى.",
                                    color = settled, style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            // enabled and busy both come from the password form state, matching
                            // the Done guard above.
                            PrimaryAction("تحديث", onClick = ProfileChangePasswordAction(vm), enabled = pw.submittable, busy = pw.busy)
                        }
                    }
                }

                item {
                    // Passed as a bound reference, so sign-out runs straight on the view model
                    // with no confirmation step here.
                    SecondaryAction("تسجيل الخروج", onClick = vm::signOut)
                }
            }
        }
    }
}

/**
 * Shows the name and customer number, then lifetime paid and the outstanding amount side by side;
 * a null name or number falls back to a dash.
 */
@Composable
private fun Standing(view: ProfileView, onOwed: () -> Unit) {
    Card {
        Text(view.name ?: "—", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(2.dp))
        Text(
            "زبون رقم ${view.number ?: "—"}", color = inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        Divider()
        Spacer(Modifier.height(14.dp))

        // Two figures in one row; the second is clickable when something is owed.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("إجمالي ما دفعته", color = inkMuted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(3.dp))
                Text(money(view.lifetimePaid), color = squeegee, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(12.dp))
            // A missing outstanding amount counts as zero, so only a positive amount makes the
            // tile clickable and colours it citrus. Example: 12.5 gives owed true, a button role
            // and onOwed on click; 0.0 or null gives a plain tile in the settled colour.
            val owed = (view.outstanding ?: 0.0) > 0.0
            // The clip comes before clickable is appended, so the press indication stays inside
            // the small shape.
            val tile = Modifier
                .weight(1f)
                .clip(MaterialTheme.shapes.small)
            Column(
                if (owed) tile.clickable(role = Role.Button, onClickLabel = "اعرض الطلبات", onClick = onOwed)
                else tile,
            ) {
                Text("مستحق عليك", color = inkMuted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(3.dp))
                Text(
                    money(view.outstanding),
                    color = if (owed) citrus else settled,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
