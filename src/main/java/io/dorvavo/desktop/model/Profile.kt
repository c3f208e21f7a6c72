package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A way to connect: the main carrier ([transport], [value]) plus [extra] ones, the node's key
 * ([secret], empty for none) and how the carriers are used ([stream]: no server, many devices at
 * once; [session]: carriers ride on signed-in accounts). [phpNode] is set for a node on a PHP host;
 * [account] is the signed-in login a service profile was made for.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String = "",
    val transport: TransportType,
    val value: String = "",
    val extra: List<Carrier> = emptyList(),
    val secret: String = "",
    val stream: Boolean = false,
    val session: Boolean = false,
    val source: ProfileSource = ProfileSource.Manual,
    val createdAt: Long = 0,
    val phpNode: PhpNodeRef? = null,
    val tag: String = "",
    val builtin: Boolean = false,
    val account: String = "",
    val enabled: Boolean = true,
) {
    /** Every carrier, the main one first. */
    val carriers: List<Carrier>
        get() = listOf(Carrier(transport, value)) + extra

    /** This profile as a share link's content; fails when its main carrier cannot be shared. */
    fun toShare(): Result<ShareConfig> {
        if (!transport.shareable) return Result.failure(IllegalStateException("Этот транспорт нельзя передать ссылкой"))
        return Result.success(
            ShareConfig(
                name = name,
                transports = carriers.filter { it.type.shareable }.map { ShareTransport(it.type.cliName, it.value) },
                secret = secret,
                stream = stream,
                session = session,
            ),
        )
    }

    companion object {
        /** A profile from a decoded share link; carriers this version does not know are left out. */
        fun fromShare(config: ShareConfig, id: String, createdAt: Long, source: ProfileSource): Profile {
            val known = config.transports.mapNotNull { t -> TransportType.fromCli(t.type)?.let { Carrier(it, t.value) } }
            return Profile(
                id = id,
                name = config.name,
                transport = known.first().type,
                value = known.first().value,
                extra = known.drop(1),
                secret = config.secret,
                stream = config.stream,
                session = config.session,
                source = source,
                createdAt = createdAt,
            )
        }
    }
}

/** Managed by its subscription or bot? Not freely editable. */
val Profile.managed: Boolean
    get() = source == ProfileSource.Subscription || source == ProfileSource.Bot

/**
 * Can this node be edited in place? Only for unmanaged, non-stream profiles
 * with a secret and at least one direct carrier whose value ends in a
 * numeric port.
 */
val Profile.editableNode: Boolean
    get() = !managed && !stream && secret.isNotEmpty() &&
        carriers.any { it.type == TransportType.DIRECT && it.value.substringAfterLast(':', "").toIntOrNull() != null }
