package com.zentenia.nicl.adapter

import com.zentenia.nicl.model.Clients

/** Callbacks from the list adapters to their screen. */
interface OnClecks {
    fun onclicks(type: String, position: Int, a: Int)
    fun onGetList(type: Boolean, position: Int, clientsArrayList: ArrayList<Clients>)
}
