package com.elvedor.android.commonsdk.util.date

/**
 * A java.util.Date made from epoch milliseconds; base of the app's Date.
 */
open class BaseDate(millis: Long) : java.util.Date(millis)
