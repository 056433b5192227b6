/*
 * Nests event types; the inner event has no fields, so only its type matters.
 */
package com.elvedor.android.org.event

class OrgBusEvent {
    /**
     * 刷新已创建的群聊列表
     */
    class RefreshCreateGroupListEvent{

    }

}
