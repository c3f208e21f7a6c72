package io.dorvavo.app.shell

import io.dorvavo.desktop.service.ConnectionService

/**
 * Function reference to [ConnectionService.openCaptcha].
 */
private class OpenCaptchaRef(
    private val receiver: ConnectionService,
) : () -> Unit {
    /**
     * Calling this instance calls openCaptcha on the held service.
     */
    override fun invoke() = receiver.openCaptcha()
}
