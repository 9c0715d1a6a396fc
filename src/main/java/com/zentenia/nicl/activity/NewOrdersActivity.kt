/*
 * Shows one patient's orders. At creation it publishes a storage-write PermissionHelper through
 * the companion so the row adapter can reach it. It then posts the technician, client and patient
 * ids to the patient-orders endpoint and builds an OrderPrintBarsAdapter over the parsed orders.
 * Permission results are forwarded to that helper, and the helper is released when the screen is
 * destroyed, so the field is null outside this screen's lifetime.
 */
package com.zentenia.nicl.activity

import android.Manifest
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zentenia.nicl.R
import com.zentenia.nicl.adapter.OrderPrintBarsAdapter
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.PermissionHelper
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.model.Order
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * A patient's orders; each row's print icon fetches that order's label.
 */
class NewOrdersActivity : AppCompatActivity() {
    /**
     * Request code given to the helper; the result comes back through onRequestPermissionsResult
     * below.
     */
    val REQUEST_WRITE_PERMISSION = 112

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_orders)
        findViewById<TextView>(R.id.txtTitle).text = intent.getStringExtra("name")
        // With two instances of this screen, the last one created owns the static field, and
        // either one's onDestroy clears it.
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)
        getOrders()
    }

    private fun getOrders() {
        val builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "client_id", "patient_id"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""), intent.getStringExtra("clientId"), intent.getStringExtra("patientId"))
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Orders", response)
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            val orders = jsonObject.getJSONArray("orders")
                            // A fresh list and a fresh adapter are built per reply; Order takes
                            // the order id, the client name and the primary insurance id, in that
                            // order.
                            val orderList = ArrayList<Order>()
                            for (i in 0 until orders.length()) {
                                val obj = orders.getJSONObject(i)
                                orderList.add(Order(obj.getString("order_id"), obj.getString("client_name"), obj.getString("prime_insurance_id")))
                            }
                            // Replaces any earlier adapter; an empty orders array shows an empty
                            // list.
                            findViewById<ListView>(R.id.listOrders).adapter = OrderPrintBarsAdapter(this@NewOrdersActivity, R.layout.row_order, orderList)
                        } else {
                            MyApplication.errorAlert(this@NewOrdersActivity, jsonObject.getString("message"), "Orders")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_PATIENT_ORDERS, builder, true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The safe call drops results that arrive after onDestroy has cleared the helper.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the static field keeps the companion from holding a helper that was built for a
        // destroyed screen.
        permissionHelper = null
    }

    companion object {
        /**
         * The print rows of OrderPrintBarsAdapter ask their permission through this helper. It is
         * released when the screen is destroyed.
         */
        var permissionHelper: PermissionHelper? = null
    }
}
