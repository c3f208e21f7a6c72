package io.dorvavo.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AuthStatus
import java.util.Locale

/**
 * Lists every cloud service with its status line, usage description and the actions that fit its
 * current sign-in status.
 */
@Composable
internal fun ServicesPage() {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current
    val appSettings by container.settings.settings.collectAsState()
    val createdDocument = remember { mutableStateOf<String?>(null) }

    Page("Сервисы") {
        Label("Облачные сервисы для загрузки документов и настроек рабочего места. По умолчанию сервисы не подключены.")

        // One card is drawn for every account kind, each collecting its own status and settings
        // flows; settings start as null until the first value arrives.
        AccountKind.values().forEach { kind ->
            val status = container.accounts.observe(kind).collectAsState().value
            val settings by container.settings.store
                .componentFlow(kind.settingsComponent, ServiceSettings.serializer())
                .collectAsState(initial = null)
            Surface(background = AppTheme.colors.surface) {
                // Status line with its first letter capitalised for display.
                RowItem(
                    title = serviceStatus(status, container.platform.now())
                        .replaceFirstChar { it.uppercase(Locale.ROOT) },
                    description = serviceUsage(kind, settings),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppTheme.spacing.l, AppTheme.spacing.s),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs),
                    ) {
                        // The set of actions is chosen by the current status, so exactly one
                        // branch renders per service and the buttons change as soon as the
                        // observed status changes.
                        when (val st = status) {
                            AuthStatus.SignedOut -> {
                                TextAction("Войти в ${kind.label}", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                            }
                            is AuthStatus.Checking -> {
                                /* no actions while checking */
                            }
                            is AuthStatus.Busy -> {
                                // Busy offers only cancellation, and cancelAction takes no kind,
                                // so it is not tied to the service whose row shows it.
                                TextAction("Отмена", onClick = container.accounts::cancelAction)
                            }
                            is AuthStatus.SignedIn -> {
                                // Document creation is offered only for service kinds that create
                                // documents, and only while developer mode is on; both must hold
                                // or the action is not shown.
                                if (kind.createsDocuments && appSettings.developerMode) {
                                    TextAction("Создать документ", onClick = {
                                        servicesPageAct(scope, toaster) {
                                            // The created document is kept in remembered state so
                                            // it survives recomposition; it is replaced on each
                                            // successful creation and stays null until the first
                                            // one.
                                            createdDocument.value = container.accounts.createDocument(kind)
                                        }
                                    })
                                }
                                TextAction("Проверить", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                                // Sign-out is called directly rather than through servicesPageAct,
                                // so it does not go through that helper's scope and toaster
                                // handling.
                                TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                            }
                            is AuthStatus.Expired -> {
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                            }
                            is AuthStatus.NeedsCheck -> {
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                TextAction("Проверить", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                            }
                            is AuthStatus.Failed -> {
                                TextAction("Проверить снова", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.check(kind) }
                                })
                                TextAction("Войти заново", onClick = {
                                    servicesPageAct(scope, toaster) { container.accounts.signIn(kind) }
                                })
                                // The sign-out action appears for a failed status only when the
                                // failure still carries a non-empty login; with an empty login
                                // there is no account to sign out of.
                                if (st.login.isNotEmpty()) {
                                    TextAction("Выйти", onClick = { container.accounts.signOut(kind) }, color = AppTheme.colors.textSecondary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
