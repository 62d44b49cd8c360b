package com.telnodex.ui

/**
 * The user-visible strings of the push notification channel.
 */
object PushCopy {
    /**
     * Users see this name and the description in the system's notification settings.
     */
    const val CHANNEL_NAME = "طلباتك"

    const val CHANNEL_DESCRIPTION = "ما يتغير في طلباتك: التأكيد، الفريق، الإنجاز، الفاتورة."
}
