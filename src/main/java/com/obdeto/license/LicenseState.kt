/*
 * Entitlement outcomes; UNKNOWN_OFFLINE means the check failed, but the license was recently
 * confirmed active.
 */
package com.obdeto.license

enum class LicenseState { ACTIVE, INACTIVE, UNKNOWN_OFFLINE }
