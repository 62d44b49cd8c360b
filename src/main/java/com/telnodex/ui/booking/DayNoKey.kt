package com.telnodex.ui.booking

// items() 의 기본 contentType: 항목과 관계없이 항상 null.
object DayNoKey : (Any) -> Any? {
    /**
     * A null type for every item puts all day items into one shared type.
     */
    override fun invoke(item: Any): Any? = null
}
