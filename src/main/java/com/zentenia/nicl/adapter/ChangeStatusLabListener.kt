/*
 * Handles a server reply to a status change for one PatientAdapter row. After logging, it closes
 * the dialog on the UI thread and parses the JSON. An "OK" status shows a success alert, and only
 * that alert's button runs the adapter callback with the row's position. Any other status, or a
 * reply that does not parse, gets the same error alert.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log
import com.zentenia.nicl.R
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

class ChangeStatusLabListener(private val activity: Activity, private val dialog: Dialog, private val adapter: PatientAdapter, private val position: Int) : WebServiceListener {
    override fun onResponse(response: String) {
        Log.e("Change Status", response);
        activity.runOnUiThread {
            dialog.dismiss();
            try {
                val jsonObject = JSONObject(response);
                if (jsonObject.getString("status") == "OK") {
                    MyApplication.singleActionWarningAlert(activity, "Order Status Changed Successfully", "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess) {
                        adapter.callbacks.onclicks("", position, 0);
                    }
                } else {
                    // Unlike BatchColectListener, this branch does not show the server's own
                    // message.
                    MyApplication.errorAlert(activity, "Couldn't change order status", "Order Status");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
                MyApplication.errorAlert(activity, "Couldn't change order status", "Order Status");
            }
        }
    }
}
