/*
 * Groups the active avatar box, chat bubble and colorful nick products, each nullable.
 */
package com.elvedor.android.commonres

class ActiveProductData(
        var avatar_box: IspAvatarBoxData? = null,
        var chat_bubble: IspChatBubbleData? = null,
        var colorful_nick: IspColorfulNickData? = null
)
