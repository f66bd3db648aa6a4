/*
 * Renders the profile screen from a SessionUiState and reports user choices through callbacks,
 * without changing session state itself. The language buttons, sign-out and the account menu
 * button are enabled only while state.action is null, so only one account action can be started at
 * a time. The same action value picks which progress indicator shows. Deleting goes through a
 * local menu flag, then a saveable confirmation flag, before onDelete is called. The failure
 * dialog stays on screen as long as state.failure is LANGUAGE or DELETE, so onDismissFailure must
 * clear it for the dialog to close.
 */
package org.elderel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elderel.app.data.FeedLanguage
import org.elderel.app.session.AccountAction
import org.elderel.app.session.SessionFailure
import org.elderel.app.session.SessionUiState

@Composable
fun ProfileScreen(
    state: SessionUiState,
    onLanguage: (FeedLanguage) -> Unit,
    onSignOut: () -> Unit,
    onDelete: () -> Unit,
    onDismissFailure: () -> Unit
) {
    // Every label picks Russian when the language is RU and English otherwise, so any other
    // FeedLanguage value shows English text.
    val russian = state.language == FeedLanguage.RU
    // menu uses remember, so an open dropdown closes on configuration change, while deleteDialog
    // uses rememberSaveable so a pending confirmation survives it.
    var menu by remember { mutableStateOf(false) }
    var deleteDialog by rememberSaveable { mutableStateOf(false) }
    // Shared muted tint for the unselected language text, the selected border (at 24% alpha), the
    // sign-out text and the menu icon.
    val ink = Color(0xFF857888)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).testTag("profile.screen")
    ) {
        Text(if (russian) "Профиль" else "Profile", fontSize = 40.sp, fontWeight = FontWeight.Black, lineHeight = 48.sp, modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("profile.title"))
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (russian) "Язык" else "Language", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                FlowRow(modifier = Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Only EN and RU are offered, in that fixed order; the test tag maps RU to
                    // "russian" and every other item to "english".
                    listOf(FeedLanguage.EN, FeedLanguage.RU).forEach { item ->
                        val selected = state.language == item
                        // selected marks the current language both visually and in semantics for
                        // accessibility and tests. Selected gets a white fill, black text and a
                        // faint border; unselected gets a transparent fill, ink text and no
                        // border. Clicking the already selected language still calls onLanguage.
                        OutlinedButton(
                            onClick = { onLanguage(item) },
                            enabled = state.action == null,
                            modifier = Modifier.heightIn(min = 44.dp).semantics { this.selected = selected }.testTag("profile.language.${if (item == FeedLanguage.RU) "russian" else "english"}"),
                            shape = CircleShape,
                            colors = ButtonDefaults.outlinedButtonColors(containerColor = if (selected) Color.White else Color.Transparent, contentColor = if (selected) Color.Black else ink),
                            border = if (selected) BorderStroke(1.dp, ink.copy(alpha = .24f)) else null,
                        ) { Text(if (item == FeedLanguage.RU) "🇷🇺 Русский" else "🇺🇸 English", fontSize = 16.sp) }
                    }
                }
                Text(if (russian) "Относится к интерфейсу и публикациям." else "Applies to the interface and publications.", fontFamily = FontFamily.Serif, fontSize = 16.sp, color = Color.Black.copy(alpha = .6f))
                // The bar shows only while a language change is running; the buttons above are
                // disabled then, so a second change cannot be started.
                if (state.action == AccountAction.LANGUAGE) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            HorizontalDivider(color = Color.Black.copy(alpha = .08f))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (russian) "Другое" else "Other", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the sign-out button fill the row left of the menu icon.
                    // Inside it, the label also takes weight(1f), so the spinner sits at the right
                    // end while SIGN_OUT runs.
                    TextButton(onClick = onSignOut, enabled = state.action == null, contentPadding = PaddingValues(0.dp), modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("profile.signOut"), colors = ButtonDefaults.textButtonColors(contentColor = ink)) {
                        Text(if (russian) "Выйти" else "Sign out", fontSize = 16.sp, modifier = Modifier.weight(1f))
                        if (state.action == AccountAction.SIGN_OUT) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                    Box {
                        // Opening the menu needs no running action. But expanded reads only the
                        // local flag, so an open menu stays open if an action begins afterwards.
                        IconButton(onClick = { menu = true }, enabled = state.action == null, modifier = Modifier.testTag("profile.accountMenu")) {
                            Icon(Icons.Default.MoreVert, if (russian) "Действия с аккаунтом" else "Account actions", tint = ink)
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Choosing delete closes the menu and opens the confirmation dialog;
                            // nothing is reported to the caller yet.
                            DropdownMenuItem(
                                text = { Text(if (russian) "Удалить аккаунт" else "Delete account", color = Color(0xFFA10003)) },
                                onClick = { menu = false; deleteDialog = true },
                                modifier = Modifier.testTag("profile.deleteAccount"),
                            )
                        }
                    }
                }
            }
        }
    }
    // Confirm clears the flag before calling onDelete, so the dialog is gone when deletion starts;
    // cancel and outside taps only clear the flag.
    if (deleteDialog) AlertDialog(
        onDismissRequest = { deleteDialog = false },
        title = { Text(if (russian) "Удалить аккаунт?" else "Delete account?") },
        text = { Text(if (russian) "Это действие необратимо." else "This action cannot be undone.") },
        confirmButton = { TextButton(onClick = { deleteDialog = false; onDelete() }, modifier = Modifier.testTag("profile.confirmDelete")) { Text(if (russian) "Удалить" else "Delete", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = { deleteDialog = false }) { Text(if (russian) "Отмена" else "Cancel") } },
    )
    // Only LANGUAGE and DELETE failures produce a dialog here; any other failure value shows
    // nothing on this screen. Both the OK button and dismissing the dialog call onDismissFailure.
    if (state.failure == SessionFailure.LANGUAGE || state.failure == SessionFailure.DELETE) AlertDialog(
        onDismissRequest = onDismissFailure,
        title = { Text(if (russian) "Не удалось выполнить действие" else "Couldn’t complete the action") },
        text = { Text(if (russian) "Проверьте подключение и попробуйте ещё раз." else "Check your connection and try again.") },
        confirmButton = { TextButton(onClick = onDismissFailure) { Text(if (russian) "Хорошо" else "OK") } },
    )
}
