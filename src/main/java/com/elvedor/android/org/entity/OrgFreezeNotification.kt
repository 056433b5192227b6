package com.elvedor.android.org.entity

/**
 * 冻结罚金扣除的通知
 */
data class OrgFreezeNotification(

        /**
         * record的id
         */
        var id: String?,

        /**
         * 扣除冻结罚金的说明
         */
        var postil: String?,

        /**
         * 冻结的扣款说明
         */
        var postil_freeze: String?,

        /**
         * 扣款数量
         */
        var fine_cash: String?,

        /**
         * 记录的状态
         */
        var status: Int?,

        /**
         * 通知发出时间
         */
        var create_time: String?


)
