package com.elvedor.android.commonres.entity

/**
 * Which novice guides have been shown already, one flag per screen.
 */
class AppNoviceGuideConfig {
    var show_msg_create: Boolean = false
    var show_org_create: Boolean = false
    var show_org_create_success: Boolean = false
    var show_org_mime_create: Boolean = false
    var show_org_search: Boolean = false
}
