/*
 * Builds and posts Android notifications for suggestions and reminders, and cancels them. Each
 * notify path first calls ensureChannels. It then builds its tap and button PendingIntents through
 * openAppIntent, which opens MainActivity, or actionIntent, which broadcasts to
 * SuggestionActionReceiver. Each post uses notificationId of the item's id, so a later post or
 * cancel for that id targets the same tray entry. Quiet hours from Settings silence a
 * notification, but it is still posted.
 */
package com.obdeto.proactive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.obdeto.MainActivity
import com.obdeto.R
import com.obdeto.data.Settings
import com.obdeto.work.CHANNEL_ID

/**
 * Posts suggestion and reminder notifications to the system tray, and plays the
 * reminder sound itself.
 */
object Notifier {

    /**
     * Also serves as the group key in notifySuggestion, so suggestions bundle under one group in
     * the tray.
     */
    const val CHANNEL_BRIEFING = "xanadu_briefing"
    const val CHANNEL_REMINDERS = "xanadu_reminders"

    /**
     * Creates the briefing and reminder channels, and the work package's [CHANNEL_ID] channel of
     * its plain notices, list nags and snoozable reminders; safe to call before every notification.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_BRIEFING, "Xanadu briefing",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Things Xanadu noticed that might need you"
            })
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_REMINDERS, "Xanadu reminders",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminders and nudges, including repeat nudges until you deal with them"
                // A channel's sound and vibration take effect only when the channel is first
                // created; later calls with changed values leave the existing channel as it was.
                setSound(null, null)   // we play our own sound; don't double it
                enableVibration(true)
                // Durations are in milliseconds, alternating off and on: start at once, buzz 250,
                // pause 150, buzz 250.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
            })
        // Without it, Android 8+ drops what notify, notifyReminder and notifyListNag post.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Xanadu tasks and lists",
                NotificationManager.IMPORTANCE_HIGH))
    }

    /** Stable notification id so repeat nudges replace rather than stack. */
    fun notificationId(key: String): Int = key.hashCode()

    private fun openAppIntent(ctx: Context, extras: Intent.() -> Unit = {}): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply(extras)
        // The request code comes from the full URI, extras included, because PendingIntent
        // matching ignores extras. The tap intent and the Act button differ only by
        // EXTRA_ACT_ON_SUGGESTION, so with one shared code FLAG_UPDATE_CURRENT would merge them
        // and keep only the last extras.
        return PendingIntent.getActivity(ctx, intent.toUri(Intent.URI_INTENT_SCHEME).hashCode(),
            intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun actionIntent(ctx: Context, action: String, id: String,
                             requestOffset: Int): PendingIntent {
        val intent = Intent(ctx, SuggestionActionReceiver::class.java)
            .setAction(action).putExtra(EXTRA_SUGGESTION_ID, id)
        // Offsets 1 to 4 give each button of an item its own request code; the sum wraps silently
        // if the hash is near Int.MAX_VALUE.
        return PendingIntent.getBroadcast(ctx, notificationId(id) + requestOffset, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Post one suggestion into the daily briefing group, with Act/Later/Never actions. */
    fun notifySuggestion(ctx: Context, s: SuggestionStore.Suggestion) {
        ensureChannels(ctx)
        // Read on each call, so a change to quiet hours applies to the next notification.
        val settings = Settings(ctx)
        // The big text joins whichever of body and detail are non-blank with a blank line between
        // and cuts it at 1500 chars; body "Pay rent" with a blank detail gives just "Pay rent".
        val notif = NotificationCompat.Builder(ctx, CHANNEL_BRIEFING)
            .setSmallIcon(R.drawable.ic_mark)
            .setContentTitle(s.title)
            .setContentText(s.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                listOf(s.body, s.detail).filter { it.isNotBlank() }.joinToString("\n\n").take(1500)))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(openAppIntent(ctx) { putExtra(EXTRA_SUGGESTION_ID, s.id) })
            .setGroup(CHANNEL_BRIEFING)
            .addAction(0, s.actionLabel.ifBlank { "Handle it" },
                openAppIntent(ctx) {
                    putExtra(EXTRA_SUGGESTION_ID, s.id)
                    putExtra(EXTRA_ACT_ON_SUGGESTION, true)
                })
            .addAction(0, "Later", actionIntent(ctx, "com.obdeto.SUGGESTION_SNOOZE",
                s.id, requestOffset = 1))
            .addAction(0, "Never", actionIntent(ctx, "com.obdeto.SUGGESTION_NEVER",
                s.id, requestOffset = 2))
            .setSilent(settings.inQuietHours())
            .build()
        NotificationManagerCompatSafe.notify(ctx, notificationId(s.id), notif)
        // Runs only after the post call returns without throwing.
        SuggestionStore.markNotified(s.id)
    }

    /**
     * Fire a reminder: heads-up notification plus our own nudge sound.
     * A repeat nudge says "still waiting on you" and its notification re-alerts (setOnlyAlertOnce(false)).
     */
    fun notifyReminder(ctx: Context, reminderId: String, message: String, escalation: Int) {
        ensureChannels(ctx)
        val settings = Settings(ctx)
        val text = ReminderSounds.nudgeText(message, escalation)
        // Escalation 0 is the first firing; any other value switches the title to the repeat
        // wording.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_mark)
            .setContentTitle(if (escalation == 0) "Xanadu reminder" else "Still waiting on you")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(false)
            .setContentIntent(openAppIntent(ctx) { putExtra(EXTRA_REMINDER_ID, reminderId) })
            .addAction(0, "Done", actionIntent(ctx, "com.obdeto.REMINDER_DONE",
                reminderId, requestOffset = 3))
            .addAction(0, "Snooze 1h", actionIntent(ctx, "com.obdeto.REMINDER_SNOOZE",
                reminderId, requestOffset = 4))
            .setSilent(settings.inQuietHours())
            .build()
        // Every nudge for a reminder uses the same id, so it replaces the previous entry, and
        // setOnlyAlertOnce(false) makes the replacement alert again.
        NotificationManagerCompatSafe.notify(ctx, notificationId(reminderId), notif)

        // Our own sound layer; failures to play are ignored.
        ReminderSounds.forReminder(ctx, settings, escalation, reminderId)?.let { uri ->
            runCatching { RingtoneManager.getRingtone(ctx, uri)?.play() }
        }
    }

    fun cancel(ctx: Context, key: String) {
        // Failures are swallowed. The key must be the same id used when posting, since the
        // notification id is derived again from its hash.
        runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId(key))
        }
    }

    /**
     * Intent extra keys set on the PendingIntents above; EXTRA_ACT_ON_SUGGESTION is set to true
     * only on a suggestion's action button.
     */
    const val EXTRA_SUGGESTION_ID = "suggestion_id"
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_ACT_ON_SUGGESTION = "act_on_suggestion"
}
