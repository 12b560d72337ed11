/*
 * Builds and posts app notifications on the CHANNEL_ID channel and schedules ListReminderWorker as
 * periodic work. All three builders share one pattern: the collapsed text is clipped to 120
 * characters, the expanded text to 1500, and tapping opens MainActivity and dismisses the
 * notification. notifyReminder adds snooze buttons that broadcast the message, minutes and
 * notification ID to SnoozeReceiver. notifyListNag adds a Done button that broadcasts the list ID,
 * item names and notification ID to MarkDoneReceiver.
 */
package com.obdeto.work

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.obdeto.MainActivity
import java.util.concurrent.TimeUnit

/**
 * All three builders post to this ID, so on Android 8 and later their notifications only show once
 * a channel with this ID is registered.
 */
internal const val CHANNEL_ID = "obdeto"

/**
 * Enqueues [ListReminderWorker] as unique periodic work. KEEP leaves an already scheduled run in
 * place, so calling this at every app start adds nothing. 15 minutes is WorkManager's shortest
 * period and keeps the 30-minute nag cadence close to its time.
 */
fun scheduleListReminders(ctx: Context) {
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
        "list_reminders", ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<ListReminderWorker>(15, TimeUnit.MINUTES).build(),
    )
}

// Generic notification that opens MainActivity when tapped.
fun notify(ctx: Context, title: String, text: String, stableKey: String? = null) {
    val intent = Intent(ctx, MainActivity::class.java)
    // Request code 0 means every call reuses one PendingIntent, which is harmless because the
    // intent carries no extras.
    val pi = PendingIntent.getActivity(ctx, 0, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(text.take(120))
        .setStyle(NotificationCompat.BigTextStyle().bigText(text.take(1500)))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build()
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // With a stableKey, repeat posts under the same key replace each other. Without one, the
    // millisecond clock truncated to Int gives a new ID, so calls in the same millisecond replace
    // each other.
    val id = stableKey?.hashCode() ?: System.currentTimeMillis().toInt()
    nm.notify(id, notif)
}

// Reminder notification: includes Snooze +5m/+30m/+1hr action buttons.
// messageId is the notification ID and is passed to the snooze actions.
internal fun notifyReminder(ctx: Context, message: String) {
    // Truncation keeps the low 32 bits, so the value can be negative. It serves both as the
    // notification ID and as the base for the request codes.
    val messageId = System.currentTimeMillis().toInt()

    val intent = Intent(ctx, MainActivity::class.java)
    val pi = PendingIntent.getActivity(ctx, messageId, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    // Local helper that captures message and messageId, so each button needs only its label and
    // minutes.
    fun snoozeAction(label: String, minutes: Int): NotificationCompat.Action {
        val snoozeIntent = Intent(ctx, SnoozeReceiver::class.java).apply {
            putExtra("message", message)
            putExtra("minutes", minutes)
            putExtra("notification_id", messageId)
        }
        // Adding minutes gives each button its own request code; with messageId 1000 these are
        // 1005, 1030 and 1060. A shared code would let FLAG_UPDATE_CURRENT overwrite the extras,
        // so every button would snooze the same length.
        val snoozePi = PendingIntent.getBroadcast(
            ctx, messageId + minutes, snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action(0, label, snoozePi)
    }

    val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("Xanadu reminder")
        .setContentText(message.take(120))
        .setStyle(NotificationCompat.BigTextStyle().bigText(message.take(1500)))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .addAction(snoozeAction("+5 min", 5))
        .addAction(snoozeAction("+30 min", 30))
        .addAction(snoozeAction("+1 hr", 60))
        .build()

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(messageId, notif)
}

// List nag: shows the given due items plus a "Done" button.
// The notification ID derives from the list ID alone, so a new nag replaces the previous one.
internal fun notifyListNag(ctx: Context, listId: String, listName: String, dueItems: List<String>) {
    // The same listId always hashes to the same ID. Reusing it as a request code below is fine
    // because activity and broadcast PendingIntents are matched separately.
    val notifId = "list_$listId".hashCode()

    val intent = Intent(ctx, MainActivity::class.java)
    val pi = PendingIntent.getActivity(ctx, notifId, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    val markDoneIntent = Intent(ctx, MarkDoneReceiver::class.java).apply {
        putExtra("list_id", listId)
        // With FLAG_UPDATE_CURRENT, the Done button always carries the items of the latest nag for
        // this list.
        putExtra("items", dueItems.toTypedArray())
        putExtra("notification_id", notifId)
    }
    val markDonePi = PendingIntent.getBroadcast(
        ctx, notifId, markDoneIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // An empty dueItems list yields an empty body.
    val bodyText = dueItems.joinToString(", ")
    val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("$listName — still pending")
        .setContentText(bodyText.take(120))
        .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText.take(1500)))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .addAction(NotificationCompat.Action(0, "Done ✓", markDonePi))
        .build()

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(notifId, notif)
}
