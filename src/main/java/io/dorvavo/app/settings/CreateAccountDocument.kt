package io.dorvavo.app.settings

import androidx.compose.runtime.MutableState

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.NodeDocuments
import io.dorvavo.desktop.service.AppContainer

internal suspend fun createAccountDocument(
    kind: AccountKind,
    container: AppContainer,
    created: MutableState<Pair<AccountKind, String>?>,
) {
    val documentId = container.accounts.createDocument(
        kind = kind,
        storeId = NodeDocuments.fileName(profileName = "", nodeName = "", stamp = container.platform.now()),
    )
    // Set only after createDocument returns, pairing the kind with the returned id.
    created.value = kind to documentId
}
