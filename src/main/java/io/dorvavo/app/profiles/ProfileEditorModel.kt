package io.dorvavo.app.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.service.AppContainer

/** How [this] profile uses its carriers, as the editor shows it. */
internal val Profile.editMode: EditMode
    get() = when {
        // Stream is checked first, so a profile with both flags set shows as Stream, and saving it
        // then clears session.
        stream -> EditMode.Stream
        session -> EditMode.Session
        else -> EditMode.Classic
    }

/**
 * Правка профиля [id] (null — новый профиль вручную): название, режим, транспорты и ключ.
 * Профили подписки и бота не правятся ([locked]).
 */
internal class ProfileEditorModel(private val container: AppContainer, id: String?) {
    /**
     * Looked up once, when the model is built: later changes to the stored list do not reach this
     * form.
     */
    private val original: Profile? = id?.let { pid -> container.profiles.profiles.value.firstOrNull { it.id == pid } }

    /** A managed (subscription or bot) profile: shown, never saved. */
    val locked: Boolean = original?.managed == true
    val isNew: Boolean = original == null

    var name by mutableStateOf(original?.name.orEmpty())
    private val modeState = mutableStateOf(original?.editMode ?: EditMode.Classic)
    val mode: EditMode get() = modeState.value
    /**
     * A new form starts with one direct carrier with an empty value, which [problem] rejects until
     * it is filled.
     */
    var transports by mutableStateOf(original?.carriers ?: listOf(Carrier(TransportType.DIRECT, ""))); private set
    var secret by mutableStateOf(original?.secret.orEmpty())

    fun setMode(value: EditMode) {
        modeState.value = value
    }

    /** Adds an empty carrier of the main one's type. */
    fun addTransport() {
        // The new carrier takes the type of the first one, or DIRECT when the list is empty.
        transports = transports + Carrier(transports.firstOrNull()?.type ?: TransportType.DIRECT, "")
    }

    /**
     * An index outside the list matches nothing, so the list stays as it was.
     */
    fun removeTransport(index: Int) {
        // The main carrier always stays.
        if (transports.size > 1) transports = transports.filterIndexed { i, _ -> i != index }
    }

    fun setTransport(index: Int, carrier: Carrier) {
        transports = transports.mapIndexed { i, c -> if (i == index) carrier else c }
    }

    /** A fresh random node key. */
    fun newKey() {
        secret = container.platform.newSecret()
    }

    /** How many of the fields differ from the saved profile (or from the empty form). */
    val changes: Int
        get() = listOf(
            name != original?.name.orEmpty(),
            mode != (original?.editMode ?: EditMode.Classic),
            transports != (original?.carriers ?: listOf(Carrier(TransportType.DIRECT, ""))),
            secret != original?.secret.orEmpty(),
        ).count { it }

    /** What stops saving; null when the form can be saved. */
    val problem: String?
        get() = when {
            locked -> "Профиль подписки изменить нельзя"
            name.isBlank() -> "Введите название"
            transports.any { it.value.isBlank() } -> "Укажите адрес для каждого транспорта"
            else -> null
        }

    fun discard() {
        name = original?.name.orEmpty()
        modeState.value = original?.editMode ?: EditMode.Classic
        transports = original?.carriers ?: listOf(Carrier(TransportType.DIRECT, ""))
        secret = original?.secret.orEmpty()
    }

    /** Stores the profile and returns it; null when [problem] stands in the way. */
    fun save(): Profile? {
        // Locked profiles stop here, so a managed profile never reaches upsert.
        if (problem != null) return null
        val carriers = transports.map { it.copy(value = it.value.trim()) }
        // An existing profile keeps its id, source and createdAt; only a new one gets fresh ones.
        val base = original ?: Profile(
            id = container.profiles.newId(),
            transport = carriers.first().type,
            source = ProfileSource.Manual,
            createdAt = container.platform.now(),
        )
        // The first carrier becomes the main transport and value, and the rest go to extra: three
        // carriers give one main and two extra.
        val profile = base.copy(
            name = name.trim(),
            transport = carriers.first().type,
            value = carriers.first().value,
            extra = carriers.drop(1),
            secret = secret.trim(),
            stream = mode == EditMode.Stream,
            session = mode == EditMode.Session,
        )
        container.profiles.upsert(profile)
        return profile
    }
}
