/*
 * Shows the tubes from the list set through setList, each with a quantity field backed by a
 * TubeAdapter. On Done it passes the tubes with a quantity above zero to clicks, together with the
 * text view and position also held in the companion. The list, clicks, text and position are all
 * static and must be set before the dialog is created.
 */
package com.zentenia.nicl.activity

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.R
import com.zentenia.nicl.adapter.TubeAdapter
import com.zentenia.nicl.model.TubeData
import com.zentenia.nicl.model.TubeeModel

/**
 * Lists the tube types with a quantity each; Done hands the tubes given a quantity to clicks,
 * with the row's text field and position.
 */
class TubeDialog : DialogFragment() {
    interface Clicks {
        fun onTubesChosen(list: ArrayList<TubeeModel>, text: TextView, position: Int?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.recycler_layout, null)
        // A new adapter is made for each dialog, so every quantity starts at zero each time the
        // dialog opens.
        val adapter = TubeAdapter(requireContext(), list)
        val listView = view.findViewById<RecyclerView>(R.id.listview)
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.adapter = adapter
        return AlertDialog.Builder(requireContext())
            .setTitle("Choose Tube Draw")
            .setView(view)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Done") { _, _ ->
                val chosen = adapter.chosen()
                // Nothing is delivered when every quantity is zero. A null text throws at the !!,
                // while a null position passes through, since the callback takes Int?.
                if (chosen.isNotEmpty()) clicks?.onTubesChosen(chosen, text!!, position)
            }
            .create()
    }

    companion object {
        /**
         * Replaced as a whole by setList; until then it is empty, which gives an empty dialog.
         */
        private var list = ArrayList<TubeData>()
        var clicks: Clicks? = null
        var position: Int? = null
        var text: TextView? = null

        fun setList(list: ArrayList<TubeData>) {
            this.list = list
        }
    }
}
