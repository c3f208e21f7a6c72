package io.dorvavo.app.shell

import io.dorvavo.desktop.service.ConnectionService

/**
 * Function reference to [ConnectionService.submitCaptcha].
 */
private class SubmitCaptchaRef(
    private val receiver: ConnectionService,
) : () -> Unit {
    /**
     * Calling this instance calls submitCaptcha on the held service.
     */
    override fun invoke() = receiver.submitCaptcha()
}
