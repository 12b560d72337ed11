package com.obdeto

/** The screens [MainActivity] switches between; only one is shown at a time. */
enum class Screen {
    CHAT,
    SETTINGS,
    HISTORY,
    BRIEFING,
    LISTS,
    REMINDERS,
}
