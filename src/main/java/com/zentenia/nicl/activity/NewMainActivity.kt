/*
 * Lists the signed-in technician's clients in a RecyclerView backed by clientsList, which the
 * adapter holds by reference. Each resume posts the technician id and the stored location to the
 * clients endpoint. A successful reply clears and refills that same list, then notifies the
 * adapter. The adapter reports back through OnClecks: onclicks triggers a fresh load, and
 * onGetList with true opens the laboratory drop-off dialog for that row. The technician list is
 * fetched once at creation and shared with the adapter in the same by-reference way.
 */
package com.zentenia.nicl.activity

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.R
import com.zentenia.nicl.adapter.OnClecks
import com.zentenia.nicl.adapter.SampleRecyclarViewAdapter2
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.model.Clients
import com.zentenia.nicl.model.TechnicialModel
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * The launcher: the signed-in technician's clients, reloaded on each resume and after every
 * change the adapter makes.
 */
class NewMainActivity : AppCompatActivity(), OnClecks {
    lateinit var clientAdapter: SampleRecyclarViewAdapter2
    /**
     * The same instance is given to the adapter, so it must be changed in place, never reassigned;
     * the adapter shows changes only after notifyDataSetChanged.
     */
    val clientsList = ArrayList<Clients>()
    /**
     * Handed to the adapter at construction; this screen never writes to it itself.
     */
    val techlist = ArrayList<TechnicialModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Passes this twice: once as the context and once as the OnClecks receiver of the
        // adapter's callbacks.
        clientAdapter = SampleRecyclarViewAdapter2(this, clientsList, this, techlist)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = clientAdapter
        // Fills techlist, which the adapter's transfer dialog lists.
        clientAdapter.getTechnicians()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so this one call covers the first load and every refresh
        // after returning from another screen.
        getClients()
    }

    fun getClients() {
        val prefs = SharedPreferenceUtility.getInstance()
        val builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "latitude", "longitude"),
            arrayOf(prefs.get(AppConstants.PREF_USER_ID, ""), prefs.get(AppConstants.PREF_LAT, ""), prefs.get(AppConstants.PREF_LONG, ""))
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Clients", response)
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            val clientArray = jsonObject.getJSONArray("clients")
                            // Cleared only inside the OK branch, so an error status leaves the
                            // previous rows on screen.
                            clientsList.clear()
                            // Every key below is required: getString, getInt and getBoolean throw
                            // JSONException on a missing key, which aborts the rest of the
                            // refresh. getInt also accepts a numeric string such as "3".
                            for (i in 0 until clientArray.length()) {
                                val obj = clientArray.getJSONObject(i)
                                val client = Clients()
                                client.clientId = obj.getString("client_id")
                                client.clientName = obj.getString("client_name")
                                client.clientPhone = obj.getString("client_phone")
                                client.address = obj.getString("address")
                                client.latitude = obj.getString("latitude")
                                client.longitude = obj.getString("longitude")
                                client.distance = obj.getString("distance")
                                client.status = obj.getString("status")
                                client.statusName = obj.getString("status_name")
                                client.totalOrders = obj.getString("total_orders")
                                client.totalCollected = obj.getInt("total_collected")
                                client.clienttransfer = obj.getString("client_transfer")
                                client.drawtimepicture = obj.getInt("drawtimepicture")
                                client.warningstatus = obj.getInt("warningstatus")
                                client.clientTypeStatus = obj.getInt("client_type_status")
                                client.client_type = obj.getString("client_type")
                                client.servicehub_name = obj.getString("servicehub_name")
                                client.stat_order = obj.getInt("stat_order")
                                client.elapsed_time = obj.getString("elapsed_time")
                                client.requested_draw_time = obj.getString("requested_draw_time")
                                client.visitClientId = obj.getString("visit_client_id")
                                client.orderids = obj.getString("orderids")
                                client.validate = obj.getBoolean("validate")
                                client.validValue = obj.getInt("valid_value")
                                clientsList.add(client)
                            }
                            // One notification after the whole loop, so the list redraws once per
                            // reply, not once per client.
                            clientAdapter.notifyDataSetChanged()
                        } else {
                            MyApplication.errorAlert(this@NewMainActivity, jsonObject.getString("message"), "Clients")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_CLIENTS, builder, true)
    }

    /**
     * Every adapter callback reloads the clients, whatever its type, position or a; the arguments
     * are not used.
     */
    override fun onclicks(type: String, position: Int, a: Int) {
        getClients()
    }

    /** A collected client that is checked goes to the laboratory drop-off. */
    override fun onGetList(type: Boolean, position: Int, clientsArrayList: ArrayList<Clients>) {
        if (type) {
            // position indexes the list the adapter passed, and that row's clientId and
            // visitClientId go to the dialog; a false type does nothing.
            clientAdapter.showLaboratoryDialog(position, clientsArrayList[position].clientId, clientsArrayList[position].visitClientId)
        }
    }
}
