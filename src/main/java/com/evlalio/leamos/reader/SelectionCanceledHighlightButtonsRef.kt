/*
 * Exposes the fragment's highlightButtons property as a bound mutable property reference, so
 * whoever holds it can read or replace that fragment's button group.
 */
package com.evlalio.leamos.reader

import android.view.ViewGroup
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Passes the property name and JVM getter signature that Kotlin reflection reports for this
 * reference.
 */
internal class SelectionCanceledHighlightButtonsRef(`receiver`: CustomGVReaderGUIFragment) :
    MutablePropertyReference0Impl(`receiver`, CustomGVReaderGUIFragment::class.java, "highlightButtons",
        "getHighlightButtons()Landroid/view/ViewGroup;", 0
    ) {
    override fun get(): Any? {
        // The receiver is always the fragment given to the constructor.
        return (this.receiver as CustomGVReaderGUIFragment).highlightButtons
    }

    /**
     * Any value other than a ViewGroup or null throws ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as CustomGVReaderGUIFragment).highlightButtons = value as ViewGroup?
    }
}
