package io.dorvavo.app.nav

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The navigation graph. Every destination is typed, serializable and owned by exactly one of the four
 * top-level sections. Only identifiers (e.g. a profile id) are stored on routes.
 */
@Serializable
sealed interface Dest {
    /** The tab this destination belongs to. */
    val owner: Section

    /** True for the four section roots. */
    val isRoot: Boolean get() = false

    // ── Home ────────────────────────────────────────────────────────────────────
    @Serializable @SerialName("home") data object Home : Dest { override val owner = Section.Home; override val isRoot = true }
    /**
     * Only Home, Servers, Share and Settings override isRoot to true; every other destination,
     * this one included, keeps the false default.
     */
    @Serializable @SerialName("scan") data object Scan : Dest { override val owner = Section.Home }
    @Serializable @SerialName("add-key") data object AddKey : Dest { override val owner = Section.Home }
    /**
     * A null id means no existing profile is referenced, so profileId is also null for this route.
     */
    @Serializable @SerialName("profile-edit") data class ProfileEdit(val id: String? = null) : Dest { override val owner = Section.Home }
    @Serializable @SerialName("profile") data class Profile(val id: String) : Dest { override val owner = Section.Home }

    // ── Servers ────────────────────────────────────────────────────────────────
    @Serializable @SerialName("servers") data object Servers : Dest { override val owner = Section.Servers; override val isRoot = true }
    @Serializable @SerialName("server") data class Server(val id: String) : Dest { override val owner = Section.Servers }
    /**
     * quick defaults to false, so routes encoded without it still decode.
     */
    @Serializable @SerialName("new-node") data class NewNode(val server: String, val quick: Boolean = false) : Dest { override val owner = Section.Servers }
    /**
     * Node has a server id but no profile id, so serverId returns its server and profileId returns
     * null.
     */
    @Serializable @SerialName("node") data class Node(val server: String, val channel: String) : Dest { override val owner = Section.Servers }
    @Serializable @SerialName("this-device") data object ThisDevice : Dest { override val owner = Section.Servers }
    @Serializable @SerialName("add-server") data object AddServer : Dest { override val owner = Section.Servers }
    @Serializable @SerialName("new-hosting") data object NewHosting : Dest { override val owner = Section.Servers }
    /**
     * Hosting belongs to the Servers tab yet carries a profile id, so profileId, not serverId,
     * returns it.
     */
    @Serializable @SerialName("hosting") data class Hosting(val profile: String) : Dest { override val owner = Section.Servers }

    // ── Share ──────────────────────────────────────────────────────────────────
    @Serializable @SerialName("share") data object Share : Dest { override val owner = Section.Share; override val isRoot = true }
    /**
     * Give carries only the profile id; any profile data is looked up from it rather than stored
     * on the route.
     */
    @Serializable @SerialName("give") data class Give(val profile: String) : Dest { override val owner = Section.Share }

    // ── Settings ───────────────────────────────────────────────────────────────
    @Serializable @SerialName("settings") data object Settings : Dest { override val owner = Section.Settings; override val isRoot = true }
    @Serializable @SerialName("account") data object Account : Dest { override val owner = Section.Settings }
    @Serializable @SerialName("scripts") data object Scripts : Dest { override val owner = Section.Settings }
    @Serializable @SerialName("logs") data object Logs : Dest { override val owner = Section.Settings }
    /**
     * The SerialName strings are the persisted type tags, so renaming one breaks decoding of
     * routes stored under the old name; the Kotlin class names can change freely.
     */
    @Serializable @SerialName("settings-page") data class SettingsPage(val page: String) : Dest { override val owner = Section.Settings }
    @Serializable @SerialName("auth") data object Auth : Dest { override val owner = Section.Settings }

    /** The profile id carried by a destination, if it refers to one. */
    val profileId: String? get() = when (this) {
        is Profile -> id
        is ProfileEdit -> id
        is Hosting -> profile
        is Give -> profile
        else -> null
    }

    /** The server id carried by a destination, if it refers to one. */
    val serverId: String? get() = when (this) {
        is Server -> id
        is NewNode -> server
        is Node -> server
        else -> null
    }
}

private val json = Json {
    // Saved JSON with unknown keys still decodes instead of failing.
    ignoreUnknownKeys = true
    // `Dest` subclasses are told apart by a "type" field.
    classDiscriminator = "type"
}

/** The root destination each tab starts on. */
fun rootOf(section: Section): Dest = when (section) {
    // The match has no else branch, so adding a Section fails to compile until it gets a root.
    Section.Home -> Dest.Home
    Section.Servers -> Dest.Servers
    Section.Share -> Dest.Share
    Section.Settings -> Dest.Settings
}

/** The current section and every section's stack, saved between runs. */
@Serializable
data class NavState(
    val section: Section = Section.Home,
    val stacks: Map<Section, List<Dest>> = emptyMap(),
) {
    /** This state as JSON text. */
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        /** The state saved in [text]; null when the text is missing, blank or unreadable. */
        fun decode(text: String?): NavState? =
            if (text.isNullOrBlank()) null else runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
    }
}
