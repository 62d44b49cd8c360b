package com.telnodex.ui

/**
 * The strings of the "new login to your account" alert.
 */
object NewLoginCopy {
    const val TITLE = "دخول جديد إلى حسابك"
    /**
     * BODY says a password change signs the account out of every other device, as PASSWORD_CHANGED
     * confirms; keep the two in step.
     */
    const val BODY = "سُجّل الدخول إلى حسابك من جهاز آخر. إن لم تكن أنت، غيّر كلمة السر الآن ليخرج الحساب من كل الأجهزة الأخرى."
    const val CHANGE_PASSWORD = "تغيير كلمة السر"
    const val OK = "موافق"

    /** Shown when the device is not known. */
    const val UNKNOWN_DEVICE = "جهاز غير معروف"

    /** Device statuses. */
    const val STILL_IN = "ما زال داخلاً"
    /**
     * STILL_IN and LEFT are the only two statuses.
     */
    const val LEFT = "خرج"

    /** Row labels of a login entry. */
    const val CODE = "المعرّف"
    const val BROWSER = "متصفح"

    /** The refusal shown when the password cannot yet be changed from a new device. */
    const val LOCKED_REFUSAL = "لا يمكن تغيير كلمة السر من جهاز جديد قبل مرور ثلاثة أيام على أول دخول منه"

    /** Confirmation after the password was changed. */
    const val PASSWORD_CHANGED = "تم تغيير كلمة السر، وخرج الحساب من الأجهزة الأخرى."
}
