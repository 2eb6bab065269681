/*
 * Adapts DropdownOption entries for an ArrayAdapter and renders the closed view and every dropdown
 * row with the same icon-and-label layout. getView delegates to getDropDownView, which reuses
 * convertView when given and otherwise inflates the row. It then sets the icon and label from the
 * option's resource ids.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evlalio.leamos.R

class DropdownOptionAdapter(val ctx: Context, val dataset: List<DropdownOption>): ArrayAdapter<DropdownOption>(ctx, R.layout.dropdown_option_item, R.id.menuTitleText, dataset) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return this.getDropDownView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(ctx).inflate(R.layout.dropdown_option_item, parent, false)
        val dropdownOption = dataset[position]
        val menuIcon = view.findViewById<ImageView>(R.id.menuIcon)
        menuIcon.setImageResource(dropdownOption.iconId)
        val menuTitle = view.findViewById<TextView>(R.id.menuTitleText)
        // The label is resolved from its string resource id at draw time, so dataset entries carry
        // ids rather than text.
        menuTitle.text = ctx.resources.getText(dropdownOption.textId)
        return view
    }
}
