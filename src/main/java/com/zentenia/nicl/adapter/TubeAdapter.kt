/*
 * Binds each TubeData to a row showing its name and a quantity field. Quantities are kept in an
 * array indexed by adapter position rather than in the views, so values survive row recycling.
 * Each holder's watcher, attached once, writes typed text into that array. Binding writes the
 * array's value back into the field, and chosen reads the array to build the result.
 */
package com.zentenia.nicl.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.R
import com.zentenia.nicl.model.TubeData
import com.zentenia.nicl.model.TubeeModel

/**
 * Lists the tube types, each with a quantity field.
 */
class TubeAdapter(private val mContext: Context, private val tubes: ArrayList<TubeData>) : RecyclerView.Adapter<TubeAdapter.ViewHolder>() {
    /**
     * Sized from tubes at construction, so the list must not grow afterwards, or positions would
     * run past the array.
     */
    private val quantities = IntArray(tubes.size)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val etQty: EditText = itemView.findViewById(R.id.etQty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_tube, parent, false))
        // Attached at creation rather than in bind, so a recycled holder carries one watcher
        // instead of one per bind.
        holder.etQty.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Reads the holder's current position on each edit, so the slot written follows
                // whatever row the holder is bound to now.
                val position = holder.adapterPosition
                // Text that is not a whole number counts as 0: "3" stores 3, while "" or "x" store
                // 0; "-2" stores -2, which chosen later leaves out.
                if (position != RecyclerView.NO_POSITION) quantities[position] = s.toString().toIntOrNull() ?: 0
            }
        })
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtName.text = tubes[position].tubeName
        // A quantity of 0 shows as an empty field rather than "0".
        holder.etQty.setText(if (quantities[position] > 0) quantities[position].toString() else "")
    }

    override fun getItemCount(): Int = tubes.size

    /** The tubes given a quantity above 0. */
    fun chosen(): ArrayList<TubeeModel> {
        val list = ArrayList<TubeeModel>()
        for (i in tubes.indices) {
            // Results follow the tube list's order; TubeeModel takes the name, the quantity and
            // the tube id, in that order.
            if (quantities[i] > 0) list.add(TubeeModel(tubes[i].tubeName, quantities[i], tubes[i].tubeId))
        }
        return list
    }
}
