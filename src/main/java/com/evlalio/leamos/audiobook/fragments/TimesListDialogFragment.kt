/*
 * Shows a bottom sheet of sleep timer durations and reports the chosen value, in seconds, to the
 * hosting activity. newInstance stores in the arguments whether the off option is offered, and
 * onCreate reads that flag back. The inner adapter uses the flag to skip the first map entry or
 * keep it. A tap forwards the entry's key to the delegate and then dismisses the sheet.
 */
package com.evlalio.leamos.audiobook.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evlalio.leamos.R

class TimesListDialogFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(mustShowDesactivate: Boolean): TimesListDialogFragment =
            TimesListDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOW_DESACTIVATE, mustShowDesactivate)
                }
            }
    }

    interface TimesListDelegate {
        fun onTimeSelected(time: Int)
    }

    /**
     * Keys are seconds, and mapOf keeps insertion order, so row positions follow this listing.
     * Entry 0 must stay first because the adapter hides it with a position offset. Int.MAX_VALUE
     * is the key for the end-of-chapter choice.
     */
    private val items = mapOf(
        0 to "Desactivar temporizador",
        300 to "5 minutos",
        600 to "10 minutos",
        900 to "15 minutos",
        1800 to "30 minutos",
        2700 to "45 minutos",
        3600 to "1 hora",
        Int.MAX_VALUE to "Final del capítulo"
    )

    internal var delegate: TimesListDelegate? = null
    private var showDesactivate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the flag is missing, it defaults to false, which hides the off option.
            showDesactivate = it.getBoolean(SHOW_DESACTIVATE, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_times_list_dialog_list_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The delegate is the host activity only if that activity implements the interface.
        // Otherwise it stays null, and a tap just dismisses the sheet.
        delegate = activity as? TimesListDelegate
        requireView().findViewById<RecyclerView>(R.id.timesList).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.timesList).adapter = TimeItemAdapter(items)
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_times_list_dialog_list_dialog_item, parent, false)) {

        internal val time: TextView = itemView.findViewById(R.id.timeLbl)
    }

    inner class TimeItemAdapter(
        private val mItems: Map<Int, String>
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // For example, without the off option i is 1, so row 0 shows "5 minutos" and sends
            // 300.
            val i = if(!showDesactivate) 1 else 0
            holder.time.text = mItems.values.elementAt(position + i)

            holder.time.setOnClickListener {
                delegate?.onTimeSelected(mItems.keys.elementAt(position + i))
                dismiss()
            }
        }

        /**
         * The eight entries give seven rows when the off option is hidden and eight when it is
         * shown.
         */
        override fun getItemCount(): Int = mItems.size - if(!showDesactivate) 1 else 0
    }
}
