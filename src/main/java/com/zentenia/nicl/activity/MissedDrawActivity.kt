/*
 * Shows the patient's name from the launching intent and refuses a blank note. It then posts the
 * stored technician id, the client and order ids from the intent, and the note to the missed-draw
 * endpoint. The reply arrives through WebServiceListener and is parsed on the main thread. An OK
 * status closes the screen after a toast; any other status shows the server's message and leaves
 * the screen open for another try.
 */
package com.zentenia.nicl.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zentenia.nicl.R
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Records a missed draw for an order, with a note, and goes back.
 */
class MissedDrawActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missed_draw)
        findViewById<TextView>(R.id.txtTitle).text = intent.getStringExtra("patientName")
        val etNotes = findViewById<EditText>(R.id.etNotes)
        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Trimmed first, so a note made only of spaces counts as empty and gets a field error
            // instead of a request.
            val notes = etNotes.text.toString().trim()
            if (TextUtils.isEmpty(notes)) {
                etNotes.error = "Enter a note"
                return@setOnClickListener
            }
            sendMissedDraw(notes)
        }
    }

    private fun sendMissedDraw(notes: String) {
        // Keys and values pair up by position, so both arrays must keep the same order; a missing
        // intent extra is passed as null.
        val builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "client_id", "order_id", "notes"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""), intent.getStringExtra("clientId"), intent.getStringExtra("orderId"), notes)
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("MissedDraw", response)
                // Parsing, toasts, dialogs and finish all run through runOnUiThread, so they
                // happen on the main thread whatever thread delivers the reply.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        // Any status other than "OK" keeps the screen open, so the same note can
                        // be sent again.
                        if (jsonObject.getString("status") == "OK") {
                            Toast.makeText(this@MissedDrawActivity, "Missed draw recorded", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            MyApplication.errorAlert(this@MissedDrawActivity, jsonObject.getString("message"), "Missed Draw")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_MISSED_DRAW, builder, true)
    }
}
