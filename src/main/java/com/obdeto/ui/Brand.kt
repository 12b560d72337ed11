package com.obdeto.ui

// The user-facing brand name.
// These are compile-time constants.
object Brand {
    /**
     * Inlined at each use site, so dependents must recompile after changes.
     */
    const val name = "Xanadu"
}
