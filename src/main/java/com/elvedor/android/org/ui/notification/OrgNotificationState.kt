/*
 * Enumerates three notification states: pending, accept and deny.
 */
package com.elvedor.android.org.ui.notification

enum class OrgNotificationState {
    pending,
    accept,
    deny
}
