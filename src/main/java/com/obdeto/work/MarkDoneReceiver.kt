package com.obdeto.work

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obdeto.lists.ListsStore

/**
 * Handles the "Mark done" action on list-reminder notifications.
 *
 * For each item text in the intent, the receiver finds the first matching
 * unchecked item by exact text and marks it done in ListsStore, then
 * cancels the reminder notification.
 */
class MarkDoneReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val listId = intent.getStringExtra(EXTRA_LIST_ID) ?: return
        val texts = intent.getStringArrayExtra(EXTRA_ITEMS) ?: return
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)

        ListsStore.init(context)
        val lists = ListsStore.loadAll()
        // An unknown list id returns before saving, and the notification is left showing.
        val list = lists.firstOrNull { it.id == listId } ?: return
        for (text in texts) {
            // Each text marks only the first unchecked item with that exact text. Two identical
            // texts therefore mark two identical items.
            val match = list.items.firstOrNull { !it.done && it.text == text }
            if (match != null) match.done = true
        }
        // The store is saved even if no text matched anything.
        ListsStore.saveAll(lists)

        // -1 is the default when the extra is absent, so nothing is cancelled.
        if (notificationId != -1) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notificationId)
        }
    }

    companion object {
        const val EXTRA_LIST_ID = "list_id"
        const val EXTRA_ITEMS = "items"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }
}
