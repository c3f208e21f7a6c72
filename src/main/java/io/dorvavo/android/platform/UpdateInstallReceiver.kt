package io.dorvavo.android.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * The package installer's answer for an update session: the confirmation screen when Android asks the user,
 * otherwise the status goes to [AndroidUpdate.answer].
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is read as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getParcelableExtra overload needs API 33; the deprecated one works on
            // every version.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver's context is not an activity, so the screen needs a new task.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The session id reads -1 when the extra is absent.
        AndroidUpdate.answer(
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
            status,
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
        )
    }
}
