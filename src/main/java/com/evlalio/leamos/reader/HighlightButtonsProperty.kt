/*
 * Bound property reference that reads and writes highlightButtons on the fragment given as
 * receiver.
 */
package com.evlalio.leamos.reader

import android.view.ViewGroup
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class HighlightButtonsProperty(receiver: CustomGVReaderGUIFragment) :
    MutablePropertyReference0Impl(receiver, CustomGVReaderGUIFragment::class.java, "highlightButtons", "getHighlightButtons()Landroid/view/ViewGroup;", 0) {
    override fun get(): Any? {
        return (receiver as CustomGVReaderGUIFragment).highlightButtons
    }

    /**
     * A value that is not a ViewGroup makes the cast throw ClassCastException; null is accepted.
     */
    override fun set(value: Any?) {
        (receiver as CustomGVReaderGUIFragment).highlightButtons = value as ViewGroup?
    }
}
