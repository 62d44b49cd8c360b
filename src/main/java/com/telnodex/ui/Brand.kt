/*
 * Holds fixed brand strings and page copy for the UI: mostly Arabic text with an English name and
 * tagline, lists of selling points and statistics, and a mapping from a service icon name to a
 * bundled drawable. Everything is a constant or an immutable list on a singleton, so screens read
 * it directly without setup or any call order.
 */
package com.telnodex.ui

import com.telnodex.R

/** Brand content and page copy. */
object Brand {
    const val NAME = "كلين إت"
    const val NAME_EN = "Clean It"
    const val TAGLINE_EN = "A Breath of Fresh Clean"
    const val ADDRESS = "شارع المثال - مبنى 1"
    const val PHONE_PRIMARY = "0900000001"
    const val PHONE_SECONDARY = "0900000002"
    const val EMAIL = "support@brand.example"
    const val HERO_TITLE = "خدمات تنظيف احترافية"
    const val HERO_TITLE_2 = "لكل مكان"

    /**
     * photo is a drawable resource id and defaults to null, so a pillar may have no image, as the
     * last two entries here do.
     */
    data class Pillar(val title: String, val body: String, val photo: Int? = null)
    val PILLARS = listOf(
        Pillar("فريق مدرب وذو خبرة", "فريقنا مؤهل ومدرب على أعلى مستوى لتقديم أفضل خدمات التنظيف", R.drawable.crew_office),
        Pillar("معدات تنظيف حديثة", "نستخدم أحدث المعدات والتقنيات المتطورة في عمليات التنظيف", R.drawable.svc_detail),
        Pillar("سرعة في التنفيذ", "ننجز المهام بسرعة وكفاءة عالية دون التأثير على جودة العمل"),
        Pillar("التزام كامل بالمواعيد", "نلتزم بالمواعيد المحددة ونحرص على إنجاز العمل في الوقت المتفق عليه"),
    )
    /**
     * Each pair maps a display value to its label; values are strings such as "500+" so they
     * render exactly as written.
     */
    val STATS = listOf("500+" to "عميل سعيد", "10" to "خدمة متنوعة", "100%" to "رضا العملاء")

    const val CARE = "نحن نهتم بكل تفصيل، لتقديم أفضل تجربة تنظيف بأعلى معايير الكفاءة والاحترافية"
    const val PROMISE = "خدمات تنظيف متكاملة لنخلي حياتك أسهل"

    // Photo for a service icon name; falls back to the crew photo.
    fun photoFor(icon: String?) = when (icon) {
        "home" -> R.drawable.svc_home
        "building-columns" -> R.drawable.svc_facade
        "building" -> R.drawable.svc_facade
        "th-large" -> R.drawable.svc_facade
        "copy" -> R.drawable.svc_sofa
        "car" -> R.drawable.svc_car
        "cog" -> R.drawable.svc_factory
        "receipt" -> R.drawable.svc_home
        "sun" -> R.drawable.svc_solar
        "database" -> R.drawable.svc_detail
        "wrench" -> R.drawable.svc_detail
        else -> R.drawable.crew_office
    }
}
