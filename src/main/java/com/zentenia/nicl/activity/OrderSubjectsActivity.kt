/*
 * Shows an order's code in the title and lists the order's subjects. The list comes from a single
 * post of the order id to the order-subjects endpoint, and each returned subject is shown with its
 * message on one line. The request is sent from onCreate, so a recreated screen, for example after
 * rotation, asks again. A non-OK status shows the server's message, and malformed JSON is only
 * logged.
 */
package com.zentenia.nicl.activity

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zentenia.nicl.R
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * An order's code and its messages.
 */
class OrderSubjectsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_subjects)
        // A missing orderCode extra shows "Order #null", because Kotlin string templates print
        // null as "null".
        findViewById<TextView>(R.id.txtOrder).text = "Order #${intent.getStringExtra("orderCode")}"
        val builder = WebServiceHandler.createBuilder(arrayOf("order_id"), arrayOf(intent.getStringExtra("orderId")))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Subjects", response)
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            val subjects = jsonObject.getJSONArray("subjects")
                            val lines = ArrayList<String>()
                            for (i in 0 until subjects.length()) {
                                val obj = subjects.getJSONObject(i)
                                // An element {"subject":"A","message":"B"} becomes the line "A:
                                // B"; a missing key throws and leaves the list empty.
                                lines.add(obj.getString("subject") + ": " + obj.getString("message"))
                            }
                            // Each string becomes a single-text row; an empty subjects array gives
                            // an empty list.
                            findViewById<ListView>(R.id.listSubjects).adapter = ArrayAdapter(this@OrderSubjectsActivity, android.R.layout.simple_list_item_1, lines)
                        } else {
                            MyApplication.errorAlert(this@OrderSubjectsActivity, jsonObject.getString("message"), "Messages")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_ORDER_SUBJECTS, builder, true)
    }
}
