/*
 * Shared base for popup menus: create stores the context, showForItem builds a PopupMenu from the
 * subclass's menu resource at the given view, records the item and registers this object for
 * clicks, which subclasses handle using item, context and listener.
 */
package com.evlalio.leamos.components.menus

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import android.widget.PopupMenu.OnMenuItemClickListener
import java.lang.reflect.Field

public abstract class MenuBase : OnMenuItemClickListener {
    /**
     * Subclasses override getMenuId with their own field, so this -1 matters only if one does not,
     * and showForItem then throws.
     */
    private var menuId = -1
    var context: Context? = null
    protected var listener: OnItemUpdateListener? = null
    protected var item: Any? = null
    private lateinit var popupMenu: PopupMenu

    protected open fun getMenuId(): Int {
        return menuId
    }

    protected open fun setMenuId(menuId: Int) {
        this.menuId = menuId
    }

    fun setOnItemUpdateListener(listener: OnItemUpdateListener?) {
        this.listener = listener
    }

    fun create(context: Context) {
        this.context = context
    }

    fun showForItem(item: Any, atView: View) {
        if (getMenuId() == -1) {
            throw IllegalArgumentException("Menu resource ID wasn't set")
        }

        popupMenu = PopupMenu(context, atView)
        popupMenu.inflate(getMenuId())

        popupMenu.setOnMenuItemClickListener(this)
        // Each call builds a new popup and replaces item, so clicks act on the item last shown.
        this.item = item

        // Force the popup to show item icons via the hidden menu helper
        try {
            val fMenuHelper: Field
            fMenuHelper = popupMenu.javaClass.getDeclaredField("mPopup")
            fMenuHelper.isAccessible = true
            val menuHelper = fMenuHelper[popupMenu]
            val argTypes = arrayOf<Class<*>?>(Boolean::class.javaPrimitiveType)
            menuHelper.javaClass.getDeclaredMethod("setForceShowIcon", *argTypes)
                .invoke(menuHelper, true)
        } catch (e: Exception) {
            // If the reflection fails the error is printed and finally still shows the popup,
            // without forced icons.
            e.printStackTrace()
        } finally {
            popupMenu.show()
        }
    }

    public interface OnItemUpdateListener {
        fun itemUpdated(item: Any?, success: Boolean)
    }
}
