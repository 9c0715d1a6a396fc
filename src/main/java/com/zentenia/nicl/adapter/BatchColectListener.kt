/*
 * Handles a server reply for one row of PatientAdapter. It logs the raw text. Then, on the UI
 * thread, it closes the dialog and, on an "OK" status, calls the adapter's callbacks with that
 * row's position.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

class BatchColectListener(private val activity: Activity, private val dialog: Dialog, private val adapter: PatientAdapter, private val position: Int) : WebServiceListener {
    override fun onResponse(response: String) {
        Log.e("Change Status", response);
        activity.runOnUiThread {
            dialog.dismiss();
            try {
                val jsonObject = JSONObject(response);
                if (jsonObject.getString("status") == "OK") {
                    adapter.callbacks.onclicks("", position, 0);
                } else {
                    // A non-OK reply without "message" throws here and falls into the generic
                    // alert below.
                    val message = jsonObject.getString("message");
                    MyApplication.errorAlert(activity, message, "Order Status");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
                MyApplication.errorAlert(activity, "Couldn't change order status", "Order Status");
            }
        }
    }
}
