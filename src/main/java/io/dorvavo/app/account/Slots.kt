/*
 * Turns BotSlot and BotDocument values into Russian text and draws two Compose views: a list of
 * slots with at most one action per row, and a setup screen for a single slot. The text helpers at
 * the top supply the titles and subtitles for both views. Neither composable owns the data: the
 * caller passes in slots, documents, busy and error state, and taps go back out through lambdas or
 * SlotSetupActions. On the setup screen a non-null busy string turns off every button and appears
 * as a progress line.
 */
package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Field
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotSlot

/** Заголовок строки места: alias или запасной вариант. */
fun slotTitle(slot: BotSlot): String {
    // Fallbacks are tried in order: alias, then the connection number if it is positive, then the
    // plan name, then a generic label. For example, a blank alias with connectionNo 3 gives "Место
    // #3" even when planName is set.
    val alias = slot.alias
    if (alias.isNotBlank()) return alias
    return if (slot.connectionNo > 0) {
        "Место #${slot.connectionNo}"
    } else if (slot.planName.isNotBlank()) {
        slot.planName
    } else {
        "Место"
    }
}

/** Состояние места по-русски; «не настроено» — для manual-мест с needsSetup. */
fun slotStateText(slot: BotSlot): String =
    if (slot.manual && slot.needsSetup) "не настроено"
    else {
        // Any state not listed here is shown unchanged. For example, "error" is displayed as
        // "error".
        when (slot.state) {
            "running" -> "работает"
            "paused" -> "приостановлено"
            "free" -> "свободно"
            else -> slot.state
        }
    }

/**
 * Builds the row subtitle from up to three parts joined with " · ". Only the state part is always
 * present. A plan "Pro" that is running with expiresAt > 0 gives "Pro · работает · до <date>". An
 * expiresAt of zero or less adds no date.
 */
fun slotFacts(slot: BotSlot, offsetSeconds: Int): String =
    buildList {
        if (slot.planName.isNotBlank()) add(slot.planName)
        add(slotStateText(slot))
        if (slot.expiresAt > 0) add("до " + Fmt.date(slot.expiresAt, offsetSeconds))
    }.joinToString(" · ")

/** Название документа по kind — русское, для строки списка. */
fun documentKindName(kind: String): String =
    when (kind) {
        "yandex" -> "Яндекс Диск"
        "mailru" -> "Облако Mail.ru"
        "telemost" -> "Телемост"
        "boards" -> "Доски"
        "cups" -> "Cups"
        else -> "Документ"
    }

/**
 * Статус документа по-русски: 'ok' — проверен, unknown и пустой статус —
 * ещё не проверялся, иначе статус как есть.
 */
fun documentStateText(d: BotDocument): String =
    when (d.status) {
        "ok" -> "проверен"
        "unknown" -> "ещё не проверялся: первая отправка покажет"
        else -> d.status.ifBlank { "ещё не проверялся" }
    }

/**
 * Секция «Места»: по месту на строку со статусом и кнопкой действия
 * (Настроить/Запустить/Остановить). Пустой список — секция не рисуется.
 */
@Composable
fun SlotsSection(
    slots: List<BotSlot>,
    offsetSeconds: Int,
    idle: Boolean,
    onStart: (slotId: String) -> Unit,
    onStop: (slotId: String) -> Unit,
    onOpen: (BotSlot) -> Unit,
) {
    if (slots.isEmpty()) return
    Section(title = "Места") {
        slots.forEach { slot ->
            // Открывается только место с токеном подключения или manual-место.
            val openSlot = remember(slot, onOpen) {
                {
                    if (slot.connectToken.isNotEmpty() || slot.manual) onOpen(slot)
                }
            }
            RowItem(
                title = slotTitle(slot),
                subtitle = slotFacts(slot, offsetSeconds),
                trailing = {
                    when {
                        // The branches are checked in order, so needsSetup wins over canStart, and
                        // canStart wins over canStop. If none is true, the row has no trailing
                        // action. Unlike the row click, "Настроить" calls onOpen without checking
                        // connectToken or manual.
                        slot.needsSetup -> {
                            // Keying remember on the callback and the slot keeps the same lambda
                            // across recompositions and builds a new one only when either input
                            // changes.
                            val openSetup = remember(onOpen, slot) { { onOpen(slot) } }
                            TextAction("Настроить", openSetup, enabled = idle)
                        }

                        slot.canStart -> {
                            val start = remember(onStart, slot) { { onStart(slot.id) } }
                            TextAction("Запустить", start, enabled = idle)
                        }

                        slot.canStop -> {
                            val stop = remember(onStop, slot) { { onStop(slot.id) } }
                            TextAction("Остановить", stop, enabled = idle)
                        }
                    }
                },
                onClick = openSlot,
                enabled = idle,
            )
        }
    }
}

/**
 * Экран настройки места. [documents] == null — документы ещё грузятся;
 * пока [busy] не null, действия выключены.
 */
@Composable
fun SlotSetupContent(
    slot: BotSlot,
    documents: List<BotDocument>?,
    busy: String?,
    error: String?,
    offsetSeconds: Int,
    actions: SlotSetupActions,
) {
    // busy holds the progress text; any non-null value disables every action below.
    val idle = busy == null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
    ) {
        // Plan, expiry and connection number rows appear only when they have a value; the state
        // row is always shown.
        Section(title = null) {
            if (slot.planName.isNotBlank()) {
                ValueRow(title = "Тариф", value = slot.planName)
            }
            ValueRow(title = "Состояние", value = slotStateText(slot))
            if (slot.expiresAt > 0) {
                ValueRow(
                    title = "Срок",
                    value = "до " + Fmt.date(slot.expiresAt, offsetSeconds),
                )
            }
            if (slot.connectionNo > 0) {
                ValueRow(title = "Номер подключения", value = "#${slot.connectionNo}")
            }
        }

        // A non-manual slot gets one button at most, wired to actions.onStart or actions.onStop.
        // If neither canStart nor canStop is set, no button is shown.
        if (!slot.manual) {
            if (slot.canStart) {
                PrimaryButton(
                    text = "Запустить",
                    enabled = idle,
                    onClick = actions.onStart,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (slot.canStop) {
                SecondaryButton(
                    text = "Остановить",
                    enabled = idle,
                    onClick = actions.onStop,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            Text(
                text = "Свои документы: подключение берёт их все, по порядку — первый рабочий " +
                    "становится основным, Телемост и Доски идут последними. От одного до пяти, разных видов.",
                style = AppTheme.type.bodySmall,
                color = AppTheme.colors.textSecondary,
            )

            // null means the documents are still loading, an empty list gets a hint, and anything
            // else is listed. So null and empty must stay distinct.
            when {
                documents == null -> {
                    ProgressLine(text = "Загружаю документы…")
                }

                documents.isEmpty() -> {
                    Text(
                        text = "Документов пока нет. Добавьте ссылку на свой документ: Яндекс Диск, " +
                            "Облако Mail.ru, Телемост, Доски или Cups.",
                        style = AppTheme.type.bodySmall,
                        color = AppTheme.colors.textSecondary,
                    )
                }

                else -> {
                    Section(title = "Документы") {
                        documents.forEach { doc ->
                            RowItem(
                                title = doc.label.ifBlank { documentKindName(doc.kind) },
                                subtitle = documentStateText(doc),
                                trailing = if (slot.canStop) {
                                    // While the slot can be stopped, document rows are read-only:
                                    // there is no check and no remove.
                                    null
                                } else {
                                    {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // Keyed on actions and doc, so each row's lambda
                                            // captures its own document id.
                                            val check = remember(actions, doc) {
                                                { actions.onCheckDocument(doc.id) }
                                            }
                                            TextAction("Проверить", check, enabled = idle)
                                            val remove = remember(actions, doc) {
                                                { actions.onRemoveDocument(doc.id) }
                                            }
                                            TextAction(
                                                "Удалить",
                                                remove,
                                                enabled = idle,
                                                color = AppTheme.colors.danger,
                                            )
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // Documents can be added only while the slot is not running, which matches the
            // read-only rows above.
            if (!slot.canStop) {
                AddDocumentField(
                    enabled = idle,
                    onAdd = actions.onAddDocument,
                )
            }

            // Место, которое можно остановить, показывает только «Остановить»;
            // подключение доступно, когда есть хотя бы один документ.
            if (slot.canStop) {
                SecondaryButton(
                    text = "Остановить",
                    enabled = idle,
                    onClick = actions.onStop,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Needs idle plus a loaded, non-empty list. For example, an empty documents list
                // keeps the button off even when nothing is busy.
                val ctaEnabled = idle && documents != null && documents.isNotEmpty()
                // Both buttons call actions.onConnect and only the label follows canStart.
                // Non-manual slots use actions.onStart instead.
                if (slot.canStart) {
                    PrimaryButton(
                        text = "Запустить",
                        enabled = ctaEnabled,
                        onClick = actions.onConnect,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    PrimaryButton(
                        text = "Подключить",
                        enabled = ctaEnabled,
                        onClick = actions.onConnect,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Progress and error are independent, so both can show at the same time, one under the
        // other.
        if (busy != null) {
            ProgressLine(text = busy)
        }
        if (error != null) {
            Banner(text = error, tone = Tone.Danger)
        }
    }
}

/** Поле добавления одного документа; после отправки непустой ссылки поле очищается. */
@Composable
private fun AddDocumentField(
    enabled: Boolean,
    onAdd: (url: String) -> Unit,
) {
    // The typed link lives only in this composable's remembered state. The parent sees it only
    // when onAdd is called.
    var url by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
    ) {
        // No keys are needed because the lambda only writes to url, which is a state holder with a
        // fixed identity.
        val valueChange = remember { { value: String -> url = value } }
        Field(
            value = url,
            onValueChange = valueChange,
            label = "Ссылка на документ",
            placeholder = "https://disk.yandex.ru/i/…",
        )
        val add = remember(onAdd) {
            {
                val u = url.trim()
                if (u.isNotEmpty()) {
                    onAdd(u)
                    url = ""
                }
            }
        }
        // The button is off for blank or whitespace-only input, so the trim check in add acts as a
        // second guard.
        SecondaryButton(
            text = "Добавить документ",
            enabled = enabled && url.isNotBlank(),
            onClick = add,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
