package com.telnodex.ui.booking

// items() 의 기본 contentType: 항목과 관계없이 항상 null.
object ServiceNoKey : (Any) -> Any? {
    /**
     * A null type for every item puts all service items into one shared type.
     */
    override fun invoke(item: Any): Any? = null
}
