package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.zentenia.nicl.R
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the reply to a collect or reject of a patient's orders. The dialog closes whatever the
 * outcome. When layoutIds is given, one order (ids) was rejected from the collect dialog: its box
 * leaves that dialog, which stays open; otherwise the adapter's callback reloads the list.
 */
class ChangeStatusListener(private val activity: Activity, private val dialog: Dialog, private val type: String, private val ids: String, private val layoutIds: LinearLayout?, private val adapter: PatientAdapter, private val position: Int) : WebServiceListener {
    override fun onResponse(response: String) {
        Log.e("Change Status", response);
        activity.runOnUiThread {
            dialog.dismiss();
            try {
                val jsonObject = JSONObject(response);
                if (jsonObject.getString("status") == "OK") {
                    layoutIds?.removeView(layoutIds.findViewWithTag<View>(ids.toInt()));
                    MyApplication.singleActionWarningAlert(activity, "Order Status Changed Successfully", "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess) {
                        if (layoutIds == null) adapter.callbacks.onclicks(type, position, 0);
                    }
                } else {
                    MyApplication.errorAlert(activity, jsonObject.getString("message"), "Order Status");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
                MyApplication.errorAlert(activity, "Couldn't change order status", "Order Status");
            }
        }
    }
}
