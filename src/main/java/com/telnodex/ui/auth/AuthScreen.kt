/*
 * Shows the sign-in screen as a scrollable form card over a cropped background photo, which a
 * darkening gradient tints. Form state lives in an AuthViewModel. Each field edit goes through
 * vm.edit as a copy of the current form, and the button or the keyboard's Done action calls
 * vm.submit. The message slot shows the view model's error first and falls back to the local hint
 * from authMissing.
 */
package com.telnodex.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnodex.R
import com.telnodex.data.Repo
import com.telnodex.ui.components.BrandLockup
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.warn

/** Label of the "continue without an account" text button. */
private val textButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "المتابعة بدون حساب",
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/// Validation hint for the sign-in form; null while busy, before anything
/// is typed, or once both fields are long enough.
fun authMissing(form: AuthForm): String? =
    if (form.busy || (form.phone.isBlank() && form.password.isEmpty())) null
    else if (form.phone.trim().length < 6) "اكتب رقم الموبايل."
    else if (form.password.length < 6) "كلمة السر ستة أحرف على الأقل."
    else null

/** Sign-in for anyone who already has an account; booking itself needs no account. */
@Composable
fun AuthScreen(repo: Repo, onBack: () -> Unit) {
    // The key "auth" makes repeated compositions within the same owner reuse one instance. The
    // initializer, and so the repo it captures, only runs when no model exists under that key.
    val vm: AuthViewModel = viewModel(
        key = "auth",
        initializer = { AuthViewModel(repo) },
    )
    // Every form change recomposes this screen, so form always holds the latest snapshot.
    val form by vm.form.collectAsState()

    // Box draws its children in order, so the photo sits at the bottom, the gradient scrim above
    // it, and the form column on top.
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.tex_squeegee),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Scrim alpha rises from 0.55 at the top, to 0.80 at 42% of the height, to 0.96 at the
        // bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to deepwater.copy(alpha = 0.55f),
                    0.42f to deepwater.copy(alpha = 0.80f),
                    1f to deepwater.copy(alpha = 0.96f),
                ),
            ),
        )

        // imePadding comes before verticalScroll, so an open keyboard shrinks the scroll viewport
        // and the lower fields can still be scrolled into view.
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandLockup(width = 170.dp)
            Spacer(Modifier.height(18.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.extraLarge)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("تسجيل الدخول", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "لمن لديه حساب سابق في التطبيق. الحجز لا يحتاج إلى حساب.",
                    color = inkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each keystroke replaces only phone in a copied form, so password and the other
                // fields are kept.
                Field(form.phone, { v -> vm.edit { it.copy(phone = v) } }, "رقم الموبايل", hint = "09xxxxxxxx", keyboard = KeyboardType.Phone, ltr = true)
                // onDone uses the same guard as the button's state, submittable and not busy, so
                // pressing Done during a running submit does nothing.
                Field(
                    form.password, { v -> vm.edit { it.copy(password = v) } }, "كلمة السر",
                    keyboard = KeyboardType.Password, secret = true,
                    imeAction = ImeAction.Done,
                    onDone = { if (form.submittable && !form.busy) vm.submit() },
                )
                (form.error ?: authMissing(form))?.let {
                    // Example: the form is not busy, phone is "0912" and password is empty. No
                    // error is set, and the trimmed phone length is 4, which is below 6, so the
                    // phone-number hint appears.
                    Text(it, color = warn, style = MaterialTheme.typography.bodyMedium)
                }
                // Clicks are only enabled while submittable; busy is passed separately to the
                // button.
                PrimaryAction("دخول", enabled = form.submittable, busy = form.busy, onClick = vm::submit)
            }
            Spacer(Modifier.height(14.dp))
            // Leaves through onBack without touching the form, since booking needs no account.
            TextButton(onClick = onBack, content = textButtonLabel)
        }
    }
}
