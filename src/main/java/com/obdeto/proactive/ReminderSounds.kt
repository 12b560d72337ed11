package com.obdeto.proactive

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.obdeto.data.Settings

/**
 * Picks a notification sound that reflects how loud the nudge should be, based
 * on the user's reminder-intensity setting and how overdue it is (escalation).
 * Returns null when no sound should play (silent setting, or quiet hours) so
 * the notification is posted without one.
 */
object ReminderSounds {

    /** Sound URI for this reminder, or null for silent. */
    fun forReminder(
        ctx: Context,
        settings: Settings,
        escalation: Int,
        seed: String,
    ): Uri? {
        if (settings.reminderIntensity == 0) return null
        // No sound during quiet hours.
        if (settings.inQuietHours()) return null

        // Use a notification tone, escalating to a ringtone for long-overdue
        // reminders on a loud setting.
        val useRingtone = escalation >= 3 && settings.reminderIntensity >= 2
        // Ringtones begin at the fourth nudge (escalation 3), and only at intensity 2 or higher.
        val type = if (useRingtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION

        // If nothing can be picked, the default notification sound is used, even when a ringtone
        // was wanted.
        return pick(ctx, type, seed, escalation)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    private fun pick(ctx: Context, type: Int, seed: String, escalation: Int): Uri? {
        // Any failure while querying tones gives null, which sends the caller to the default
        // sound.
        return runCatching {
            val manager = RingtoneManager(ctx).apply { setType(type) }
            manager.cursor.use { cursor ->
                val count = cursor.count
                // The masked hash keeps one seed on one tone, and each escalation step moves seven
                // entries on. E.g. masked hash 10, escalation 1, 5 tones: (10 + 7) % 5 = 2.
                if (count <= 0) null
                else manager.getRingtoneUri(((seed.hashCode().toLong() and 0x7fffffffL) + escalation * 7L).toInt() % count)
            }
        }.getOrNull()
    }

    /**
     * Delay until the next nudge, or null to stop re-nudging. Silent never
     * re-nudges; low re-nudges twice; higher settings escalate with growing
     * gaps up to a cap.
     */
    fun nextNudgeDelayMs(settings: Settings, escalation: Int): Long? = when (settings.reminderIntensity) {
        // Escalation is the count before the nudge just posted, so key 0 is the gap after the
        // first nudge.
        0 -> null
        // Intensity 1 nudges three times in all, 15 and then 45 minutes apart.
        1 -> when (escalation) {
            0 -> 15 * 60 * 1000L
            1 -> 45 * 60 * 1000L
            else -> null
        }
        else -> when (escalation) {
            // Any other nonzero intensity nudges up to nine times: gaps of 10, 20, 40 and 90
            // minutes, then four of three hours.
            0 -> 10 * 60 * 1000L
            1 -> 20 * 60 * 1000L
            2 -> 40 * 60 * 1000L
            3 -> 90 * 60 * 1000L
            in 4..7 -> 3 * 60 * 60 * 1000L
            else -> null
        }
    }

    /**
     * Wording for the nudge itself, so a repeat reads like a gentle follow-up
     * rather than the same first message set off over and over. Escalation 0
     * just uses the reminder's own message.
     */
    fun nudgeText(original: String, escalation: Int): String = when (escalation) {
        0 -> original
        1 -> "Still waiting: $original"
        2 -> "Have you had a chance to do this? $original"
        3 -> "This is still outstanding — $original"
        else -> "Nudging again: $original. Tap to snooze properly or mark it done."
    }
}
