/*
 * Posts notification n under id through the system NotificationManager; reusing an id updates the
 * notification already shown.
 */
package com.obdeto.proactive

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/** NotificationManager.notify wrapped so any failure is swallowed. */
internal object NotificationManagerCompatSafe {
    fun notify(ctx: Context, id: Int, n: Notification) {
        // Failures in the service lookup and the cast are absorbed too.
        runCatching {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(id, n)
        }
    }
}
