package com.zentenia.nicl.service

/** Receives a server reply's body; called off the UI thread. */
interface WebServiceListener {
    fun onResponse(response: String)
}
