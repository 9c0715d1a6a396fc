/*
 * Shows the patients of one client visit and lets the user search, sort and open a patient's
 * orders. onCreate reads three required intent extras, wires the search, sort and back controls,
 * and asks for storage and camera permissions. Each onResume, and each callback from the rows'
 * adapter through onclicks, opens a loading dialog and calls getReasons, which fills the two
 * parallel reason lists and only then calls getPatients to rebuild patientList and bind a new
 * PatientAdapter. Search and sort bind fresh adapters over filteredOrderList or patientList, and a
 * row tap reads from whichever list the current adapter holds.
 */
package com.zentenia.nicl.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zentenia.nicl.R
import com.zentenia.nicl.adapter.OnClecks
import com.zentenia.nicl.adapter.PatientAdapter
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.customviews.DotLoadingDialog
import com.zentenia.nicl.helper.PermissionHelper
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.model.Clients
import com.zentenia.nicl.model.Patient
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * Acts as the PermissionHelper callback for the request made in onCreate, and as the OnClecks
 * listener handed to every PatientAdapter it creates.
 */
class PatientsActivity : AppCompatActivity(), PermissionHelper.PermissionCallback, OnClecks {
    lateinit var orderAdapter: PatientAdapter
    /**
     * Replaced by a new dialog in onResume and onclicks before each load. The reply handlers
     * dismiss it, so they rely on one of those two having run first.
     */
    lateinit var progressDialog: AlertDialog
    /**
     * clientID, visitClientId and orderIds come from the starting intent and are sent unchanged in
     * getPatients; the last two are also copied into every Patient built there.
     */
    var clientID = ""
    var visitClientId = ""
    var orderIds = ""
     /**
      * Master list: cleared and refilled by getPatients, reordered in place by the sort options,
      * and the source that search filters.
      */
     var patientList = ArrayList<Patient>()
    /**
     * reasonList and reasonIDList are parallel: entry i of one matches entry i of the other, and
     * both hold the "Select Reason" placeholder at index 0.
     */
    var reasonList = ArrayList<String>()
    var reasonIDList = ArrayList<String>()
    private lateinit var mFilterBtn: TextView
    private lateinit var mFilter: ConstraintLayout
    /**
     * The list bound while searching. The same object is reused: it is cleared on each submit and
     * on close.
     */
    var filteredOrderList = ArrayList<Patient>()
    /**
     * Passed to PermissionHelper; onRequestPermissionsResult forwards results so the helper can
     * match this code.
     */
    val REQUEST_WRITE_PERMISSION = 111
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patients)
        mFilter=findViewById(R.id.patient_filter_view)
        mFilterBtn=findViewById(R.id.patient_filter)
        mFilter.visibility=View.GONE
        // Tints the SearchView's own search icon white; the next lines do the same for its text
        // field and hint.
        findViewById<SearchView>(R.id.imgSearch).findViewById<ImageView>(R.id.search_button).setColorFilter(Color.WHITE)

        val searchEditText =
            findViewById<SearchView>(R.id.imgSearch).findViewById<EditText>(R.id.search_src_text)
        searchEditText.setTextColor(resources.getColor(R.color.colorWhite))
        searchEditText.setHintTextColor(resources.getColor(R.color.colorWhite))

        // Toggles the sort panel. Each sort option hides it again after use.
        mFilterBtn.setOnClickListener {
            if(mFilter.visibility==View.VISIBLE) mFilter.visibility=View.GONE
            else mFilter.visibility=View.VISIBLE
        }
        setListeners()
        permissionHelper = PermissionHelper(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            REQUEST_WRITE_PERMISSION
        )
        // Runs on every creation of the screen; the outcome reaches onPermissionGranted or the
        // denial callbacks below.
        permissionHelper!!.request(this)
        Log.e("StringData","${intent.getStringExtra("clientID")} visit : ${intent.getStringExtra("visitClientId")} " + "orderIds : "
                    +intent.getStringExtra("orderIds"))
        // The !! calls throw if the intent lacks any of the three extras, so every caller must
        // supply clientID, orderIds and visitClientId.
        clientID=intent.getStringExtra("clientID")!!
        orderIds=intent.getStringExtra("orderIds")!!
        visitClientId=intent.getStringExtra("visitClientId")!!
        findViewById<ListView>(R.id.listPatients).setOnItemClickListener { parent, view, position, id ->
            // The list shown may be the search's filteredOrderList: take the tapped row from it.
            val patientList = (parent.adapter as PatientAdapter).patientList

            // Opens NewOrdersActivity for the tapped row with its name, client id, patient id and
            // status converted to an Int.
            startActivity(
                Intent(this@PatientsActivity, NewOrdersActivity::class.java)
                    .putExtra("name", patientList[position].patientName)
                    .putExtra("clientId", patientList[position].clientID)
                    .putExtra("patientId", patientList[position].patientID)
                    .putExtra("status", patientList[position].status.toInt())
            )
        }
        findViewById<TextView>(R.id.patient_Name_AZ).setOnClickListener {
            // Sorts patientList in place and binds a fresh adapter over it, so an active search
            // result is replaced by the full sorted list.
            Collections.sort(patientList, Patient.PatientNameAZComparator)
            mFilter.visibility=View.GONE
            findViewById<ListView>(R.id.listPatients).adapter =
                PatientAdapter(
                    this,
                    R.layout.row_patient,
                    patientList,
                    reasonIDList,
                    reasonList,
                    this
                )
        }
        // Same steps as the A–Z option, with the Z–A name comparator.
        findViewById<TextView>(R.id.patent_Name_ZA).setOnClickListener {
            Collections.sort(patientList, Patient.PatientNameZAComparator)
            mFilter.visibility=View.GONE
            findViewById<ListView>(R.id.listPatients).adapter =
                PatientAdapter(
                    this,
                    R.layout.row_patient,
                    patientList,
                    reasonIDList,
                    reasonList,
                    this
                )
        }
        // Same steps again, ordering by room ascending.
        findViewById<TextView>(R.id.patent_Room_ascending).setOnClickListener {
            Collections.sort(patientList, Patient.PatientRoomAscendingComparator)
            mFilter.visibility=View.GONE
            findViewById<ListView>(R.id.listPatients).adapter =
                PatientAdapter(
                    this,
                    R.layout.row_patient,
                    patientList,
                    reasonIDList,
                    reasonList,
                    this
                )
        }
        // Same steps again, ordering by room descending.
        findViewById<TextView>(R.id.patent_descendign_room).setOnClickListener {
            Collections.sort(patientList, Patient.PatientRoomDescendingComparator)
            mFilter.visibility=View.GONE
            findViewById<ListView>(R.id.listPatients).adapter =
                PatientAdapter(
                    this,
                    R.layout.row_patient,
                    patientList,
                    reasonIDList,
                    reasonList,
                    this
                )
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Filtering happens only on submit; onQueryTextChange does nothing, so typing alone leaves the
     * list unchanged.
     */
    private fun setListeners() {
        findViewById<SearchView>(R.id.imgSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                // The header stays hidden while results are shown; closing the search shows it
                // again.
                findViewById<LinearLayout>(R.id.headerLayout).visibility = LinearLayout.GONE
                // An empty query leaves the current adapter and list as they were.
                if (!TextUtils.isEmpty(query)) {
                    filteredOrderList.clear()
                    // Case-insensitive substring match on patientName: the query "An" becomes "an"
                    // and matches both "Joanna" and "Andrew".
                    val str = query.toLowerCase()
                    patientList.forEachIndexed { index, orderListResModel ->

                        val text: String = orderListResModel.patientName.toLowerCase()
                        if (text.contains(str)) {
                            filteredOrderList.add(patientList[index])
                        }
                    }

                    // A new adapter is bound on every submit, over the refilled filteredOrderList.
                    findViewById<ListView>(R.id.listPatients).adapter =
                        PatientAdapter(
                            this@PatientsActivity,
                            R.layout.row_patient,
                           filteredOrderList,
                            reasonIDList,
                            reasonList,
                            this@PatientsActivity
                        )
                    // With no matches the whole list view is hidden rather than shown empty.
                    if (filteredOrderList.size == 0) {

                        findViewById<ListView>(R.id.listPatients).visibility = ListView.GONE

                    } else {

                        findViewById<ListView>(R.id.listPatients).visibility = ListView.VISIBLE

                    }
                }
                // Returning false leaves SearchView to run its default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

        })
        // On close, filteredOrderList is refilled with every entry of patientList and bound, so
        // the full list returns in its current order.
        findViewById<SearchView>(R.id.imgSearch).setOnCloseListener {
            findViewById<LinearLayout>(R.id.headerLayout).visibility = LinearLayout.VISIBLE
            filteredOrderList.clear()
            filteredOrderList.addAll(patientList)
            findViewById<ListView>(R.id.listPatients).adapter =
                PatientAdapter(
                    this@PatientsActivity,
                    R.layout.row_patient,
                    filteredOrderList,
                    reasonIDList,
                    reasonList,
                    this@PatientsActivity
                )
            if (filteredOrderList.size == 0) {

                findViewById<ListView>(R.id.listPatients).visibility = ListView.GONE

            } else {

                findViewById<ListView>(R.id.listPatients).visibility = ListView.VISIBLE

            }
            // Returning false lets SearchView clear and collapse itself as usual.
            false
        }
        // Hides the header as soon as the search field is expanded.
        findViewById<SearchView>(R.id.imgSearch).setOnSearchClickListener {
            findViewById<LinearLayout>(R.id.headerLayout).visibility = LinearLayout.GONE
        }
    }

    /**
     * First step of each load: fetches reasons, then chains into getPatients on success.
     */
    private fun getReasons() {
        reasonList.clear()
        reasonIDList.clear()
        // Placeholder at index 0 of both lists keeps them aligned before the server's entries are
        // appended.
        reasonList.add("Select Reason")
        reasonIDList.add("Select Reason")
        // The request body carries one field, user, with the value "user".
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("user"))
        val webServiceHandler =
            WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Reasons", response)
                // Parsing runs on the UI thread because the lists it fills feed the adapters and
                // views.
                runOnUiThread {
                    try {
                        val mainObject = JSONObject(response)
                        if (mainObject.getString("status") == "OK") {

                            val reasonArray =
                                mainObject.getJSONArray("reasonlist")


                            for (i in 0 until reasonArray.length()) {


                                val reasonObject = reasonArray.getJSONObject(i)

                                // The id is stored as text so it lines up with the reason text at
                                // the same index.
                                reasonIDList.add(reasonObject.getInt("id").toString())
                                reasonList.add(reasonObject.getString("reason"))
                            }
                            // Patients load only after reasons are parsed, so the adapter receives
                            // complete reason lists; the dialog stays open until getPatients
                            // dismisses it.
                            getPatients()

                        } else if (progressDialog.isShowing) progressDialog.dismiss()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }
                }
            }


        })
        webServiceHandler.post(
            AppConstants.URL_GET_REJECT_REASONS,
            builder, false
        )
    }

    /**
     * Second step of each load: asks for the patients of this client visit and rebuilds the list
     * from the reply.
     */
    private fun getPatients() {
        // patientList is emptied when the request is sent, not when the reply arrives.
        patientList.clear()
        // The technician id comes from shared preferences, with "" as the default when none is
        // stored.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "client_id","visit_client_id", "orderids"), arrayOf(
                techId,
                clientID,
                visitClientId,
                orderIds
            )
        )

        val webServiceHandler =
            WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // The reply holds patients' names and birth dates: only its size is logged.
                Log.e("Patients", "${response.length} chars")
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.getString("status")
                        if (status == "OK") {
                          // Header fields: client name, total patients and collected patients.
                          findViewById<TextView>(R.id.textName).text=jsonObject.getString("client_name")
                            findViewById<TextView>(R.id.txtTotal).text=jsonObject.getInt("total_patients").toString()
                            findViewById<TextView>(R.id.txtCollected).text=jsonObject.getInt("total_collectedpatient").toString()

                            val mainArray = jsonObject.getJSONArray("Order_Details")
                            for (i in 0 until mainArray.length()) {
                                val mainObject = mainArray.getJSONObject(i)
                                val patientObj  = Patient()

                                val codeArray =
                                    mainObject.getJSONArray("orderlist")

                                // Only the first orderlist entry supplies the order code; an empty
                                // orderlist throws JSONException, which ends the parse at the
                                // catch below.
                                var codeObj = codeArray.getJSONObject(0)
                                patientObj.setOrderCode(codeObj.getString("ordercode"))
                                var labCode=""
                                // Joins every labtestname with commas: "CBC" and "BMP" give
                                // "CBC,BMP,", trimmed to "CBC,BMP" below.
                                for (j in 0 until mainObject.getJSONArray("labtest").length()) {
                                    labCode +=mainObject.getJSONArray("labtest").getJSONObject(j).getString("labtestname")+","
                                }


                                patientObj.setOrderType(mainObject.getInt("order_type"))
                                // drop the trailing comma
                                val result = if (labCode.isEmpty()) labCode else labCode.substring(0, labCode.length - 1)
                                patientObj.setLabTestCode(result)
                                // Every patient carries the screen's orderIds and visitClientId,
                                // not values from the reply.
                                patientObj.setOrderIds(orderIds)
                                patientObj.setVisitClientId(visitClientId)
                                // The whole orderlist array is kept as JSON text on the patient.
                                patientObj.setOrdersArray(
                                    mainObject.getJSONArray(
                                        "orderlist"
                                    ).toString())
                                patientObj.setOrderValidate(mainObject.getString("order_validate"))
                                // Any missing key or wrong type throws JSONException; patients
                                // added before it stay in patientList, but no new adapter is
                                // bound.
                                patientObj.orderID=mainObject.getInt("order_id")
                                patientObj.clientID=mainObject.getString("client_id")
                                patientObj.patientID=mainObject.getString("patient_id")
                                patientObj.patientName=mainObject.getString("patient_name")
                                patientObj.stat_order=mainObject.getInt("Stat_order")
                                patientObj.elapsed_time=mainObject.getString("elapsed_time")
                                patientObj.setPatientDob(mainObject.getString("patient_dob"))
                                patientObj.setTotalOrders(mainObject.getString("total_orders"))
                                patientObj.setRoom(mainObject.getString("room"))
                                patientObj.setDrawTimePicture(mainObject.getInt("drawtimepicture"))
                                patientObj.setDrawTime(mainObject.getString("drawtime"))
                                patientObj.setWarningStatus(mainObject.getInt("warningstatus"))
                                patientObj.setUrgency(mainObject.getString("Urgency"))
                                patientObj.setStatus(mainObject.getString("status"))
                                patientObj.setStatusName(mainObject.getString("status_name"))
                                patientList.add(patientObj)
                            }
                            Log.d("patientList","patientList++>"+patientList.size)
                            // A new adapter is bound only when the status is OK.
                            findViewById<ListView>(R.id.listPatients).adapter = PatientAdapter(
                                this@PatientsActivity, R.layout.row_patient,
                                patientList, reasonIDList, reasonList, this@PatientsActivity
                            )
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                    }
                }
                // Reached after every patients reply, whatever its status or parse outcome.
                if (progressDialog.isShowing) progressDialog.dismiss()
            }
        })
        webServiceHandler.post(
            AppConstants.URL_GET_PATIENTS,
            builder, false
        )
    }

    /**
     * Forwards results to the helper unless onDestroy has already released it.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.let {
            it.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

   /**
    * Reloads reasons and then patients each time the screen returns to the front, for example
    * after coming back from NewOrdersActivity.
    */
   override fun onResume() {
        super.onResume()
        progressDialog = DotLoadingDialog.Builder().setContext(this).build()
        // A cancelable dialog lets the user dismiss it before the load finishes.
        progressDialog.setCancelable(true)
        progressDialog.show()
        getReasons()
    }


    override fun onPermissionGranted(requestCode: Int) {

    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {
    }

    /**
     * Both denial callbacks show the same alert.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(this, "You need to allow Storage and Camera Permission", "Permission")
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(this, "You need to allow Storage and Camera Permission", "Permission")
    }

    /**
     * Ignores its arguments: any callback from the adapter triggers a full reload of reasons and
     * patients.
     */
    override fun onclicks(type: String, position: Int, a: Int) {
        progressDialog = DotLoadingDialog.Builder().setContext(this).build()
        progressDialog.setCancelable(true)
        progressDialog.show()
        getReasons()
    }

    /**
     * Clears both static references so neither helper outlives this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        permissionHelper = null
        PatientAdapter.permissionHelper = null
    }

    override fun onGetList(type: Boolean, position: Int, clientsArrayList: ArrayList<Clients>) {
        TODO("Not yet implemented")
    }

    companion object {
        /**
         * Kept in the companion object, so the adapters reach the helper of the screen shown; it
         * is released when that screen is destroyed.
         */
        var permissionHelper: PermissionHelper? = null
    }

}
