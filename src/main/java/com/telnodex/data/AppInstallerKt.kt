@file:JvmName("AppInstallerKt")

package com.telnodex.data

import android.content.pm.PackageInstaller

/**
 * Log tag shared by the installer code in this module.
 */
internal const val TAG = "AppInstaller"

/** Arabic message for a [PackageInstaller] status code. */
fun installFailure(status: Int): String = when (status) {
    PackageInstaller.STATUS_FAILURE_ABORTED -> "أُلغي التثبيت."
    PackageInstaller.STATUS_FAILURE_STORAGE -> "لا توجد مساحة كافية على الهاتف لتثبيت التحديث."
    PackageInstaller.STATUS_FAILURE_BLOCKED -> "منع الهاتف تثبيت التحديث. راجع المكتب."
    // These three statuses share one message.
    PackageInstaller.STATUS_FAILURE_CONFLICT,
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
    PackageInstaller.STATUS_FAILURE_INVALID ->
        "ملف التحديث لا يناسب التطبيق المثب\u064e\u0651ت على هذا الهاتف. أخبر المكتب."
    else -> "تعذّر تثبيت التحديث على هذا الهاتف."
}
