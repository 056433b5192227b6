package com.elvedor.android.commonsdk.event

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus.
 */
object BusProvider {
    @JvmStatic
    fun getInstance(): EventBus = EventBus.getDefault()
}
