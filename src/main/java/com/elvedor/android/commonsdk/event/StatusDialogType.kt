/*
 * Three dialog kinds with lowercase constants, so name() yields lowercase strings.
 */
package com.elvedor.android.commonsdk.event

enum class StatusDialogType {
    success,
    error,
    info
}
