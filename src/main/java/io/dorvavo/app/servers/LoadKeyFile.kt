/*
 * Has the login form read its key file through the container's platform.
 */
package io.dorvavo.app.servers

import io.dorvavo.desktop.service.AppContainer

internal suspend fun loadKeyFile(form: LoginForm, container: AppContainer) {
    form.readKeyFile(container.platform)
}
