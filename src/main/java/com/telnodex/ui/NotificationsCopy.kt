package com.telnodex.ui

/**
 * The notifications vocabulary: the inbox title, its bell entry and its empty state.
 */
object NotificationsCopy {

    /** The inbox page title. */
    const val TITLE = "الإشعارات"

    /** The inbox bell's label. */
    const val BELL = TITLE

    /** The empty-state action. */
    const val EMPTY_ACTION = "احجز خدمة"

    /** What a notification without a title shows as its title. */
    const val UNTITLED = "إشعار"

    /** The inbox empty state. */
    const val EMPTY_TITLE = "لا إشعارات بعد"
    /**
     * With EMPTY_TITLE this fills the inbox when it holds no notifications.
     */
    const val EMPTY_BODY = "سنخبرك هنا عندما يتحرك طلبك."
}
