/*
 * Holds fixed Arabic messages for the staff-check screen: two explain why a visit could not be
 * verified, and a title and body cover an unrecognized code.
 */
package com.telnodex.ui.staff

/**
 * Arabic copy for the staff-check screen's states.
 */
internal object StaffCheckCopy {
    const val SIGNED_OUT = "انتهت جلستك في التطبيق، فلم نتحقق من زيارتك. اتصل بالإدارة للتأكد، أو سجّل الدخول من جديد."
    const val NOT_CHECKED = "تعذّر التحقق من زيارتك الآن. لا تعتمد البطاقة قبل أن تتصل بالإدارة للتأكد."

    const val UNKNOWN_TITLE = "بطاقة غير معروفة"
    const val UNKNOWN_BODY = "هذا الرمز لا يعود لأي موظف في شركة المثال. لا تعتمد هذه البطاقة، واتصل بنا للتأكد."
}
