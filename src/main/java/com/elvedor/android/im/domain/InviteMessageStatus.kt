/*
 * Lists the states of an invite message, contact requests first and group invitations after.
 * parseName turns a stored name back into a state and returns null when the name is null or
 * matches no entry.
 */
package com.elvedor.android.im.domain

enum class InviteMessageStatus {

    //----------------------contact------------------------

    /**
     * 您有新的好友请求
     */
    BEINVITEED,

    BEREFUSED,

    /**
     * [xxx好友请求通过了]
     */
    BEAGREED,

    /**
     * 请求加你为好友
     */
    BEAPPLYED,

    /**
     * 同意XXX的好友请求
     */
    AGREED,

    /**
     * 拒绝xx的好友请求
     */
    REFUSED,


    //----------------------group------------------------

    /**
     * 您的好友“xxx”邀请您加入群聊
     */
    GROUPINVITATION,

    GROUPINVITATION_ACCEPTED,

    GROUPINVITATION_DECLINED;

    companion object {
        @JvmStatic
        fun parseName(name: String?): InviteMessageStatus? {
            // A null name skips the when block and reaches the null return below. A name matching
            // no entry, such as a lowercase one, also gives null, whereas the enum's valueOf would
            // throw.
            name?.run {
                return when (name) {
                    BEINVITEED.name -> BEINVITEED
                    BEREFUSED.name -> BEREFUSED
                    BEAGREED.name -> BEAGREED
                    BEAPPLYED.name -> BEAPPLYED
                    AGREED.name -> AGREED
                    REFUSED.name -> REFUSED
                    GROUPINVITATION.name -> GROUPINVITATION
                    GROUPINVITATION_ACCEPTED.name -> GROUPINVITATION_ACCEPTED
                    GROUPINVITATION_DECLINED.name -> GROUPINVITATION_DECLINED
                    else -> null
                }
            }
            return null
        }
    }
}
