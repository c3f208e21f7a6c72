package io.dorvavo.desktop.model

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
        carriers.any { it.type == io.dorvavo.desktop.model.TransportType.DIRECT && it.value.substringAfterLast(':', "").toIntOrNull() != null }
