/*
 * Profile operations over one AppContainer, sharing its profile store, connection and settings.
 * Most actions first reject managed (subscription) profiles. Deleting touches three places in
 * order: the active connection, then the profile store, then the selected-profile setting.
 */
package io.dorvavo.app.profiles

import io.dorvavo.app.shell.connectAsClient
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AppContainer
import java.util.concurrent.CancellationException

/** Действия над профилем. */
internal class ProfileActions(private val container: AppContainer) {
    private val profiles = container.profiles
    private val connection = container.connection
    private val settings = container.settings

    /** Копирует профиль под новым id; для профилей подписки возвращает null. */
    fun duplicate(p: Profile): Profile? {
        // Managed profiles are never copied; the caller gets null.
        if (p.managed) return null
        // The copy gets a fresh id, Manual source and the current time, and "Home" becomes "Home
        // (копия)".
        val profile = p.copy(
            id = profiles.newId(),
            name = p.name + " (копия)",
            source = ProfileSource.Manual,
            createdAt = container.platform.now(),
        )
        profiles.upsert(profile)
        return profile
    }

    fun delete(p: Profile) {
        if (p.managed) return
        // Disconnects only if a connection is active and its profile id matches.
        connection.state.value.takeIf { it.isActive }?.profile?.let { active ->
            // Удаляем работающий профиль — рвём сессию.
            if (active.id == p.id) connection.disconnect()
        }
        profiles.delete(p.id)
        // Clears the selection when it points at the deleted id.
        if (settings.settings.value.selectedProfileId == p.id) {
            settings.update { it.copy(selectedProfileId = null) }
        }
    }

    fun connect(p: Profile) = connectAsClient(container, p)

    /** Помечает профиль как собственный (источник Node). */
    fun markOwn(p: Profile) {
        if (p.managed) return
        profiles.upsert(p.copy(source = ProfileSource.Node))
    }

    /** Делиться можно только своими профилями с переносимым транспортом. */
    fun canShare(p: Profile): Boolean = !p.managed && p.transport.shareable

    /** Кодирует профиль в ссылку для обмена. */
    suspend fun link(p: Profile): Result<String> {
        if (p.managed) return Result.failure(IllegalStateException("Локациями подписки делиться нельзя"))
        // A failure from toShare is returned unchanged, and encoding is skipped.
        val config = p.toShare().getOrElse { return Result.failure(it) }
        return try {
            Result.success(container.shareCodec.encode(config))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
