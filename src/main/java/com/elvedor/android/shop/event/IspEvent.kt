/*
 * Declares event types; REFRESH_MY_STORE_LIST carries no data fields.
 */
package com.elvedor.android.shop.event

class IspEvent {
    class REFRESH_MY_STORE_LIST
}
