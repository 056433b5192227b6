package com.elvedor.android.commonsdk.event

/**
 * 类功能描述：空事件，不携带任何数据
 */
class EmptyEvent
