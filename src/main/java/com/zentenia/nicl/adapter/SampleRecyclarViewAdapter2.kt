/*
 * Binds each Clients entry to a row of view_list_item, showing its status, counts and flags and
 * wiring the row's buttons. From a row, the user can open PatientsActivity, dial the client, or
 * open dialogs for a status change with a reason (En Route or Arrived), a laboratory drop-off and
 * a transfer to another technician. The status, drop-off and transfer dialogs post key/value
 * arrays through WebServiceHandler, and on an "OK" reply they navigate or ask NewMainActivity to
 * reload clients via getClients. Rows share several adapter fields: laboratoryList, which
 * getLaboratoryList refills, and the index-aligned techIdList/techNameList, which are rebuilt from
 * techlist on every bind or by getTechnicians. The context must be an Activity, and it must be a
 * NewMainActivity wherever a reply triggers a reload.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.zentenia.nicl.R
import com.zentenia.nicl.activity.NewMainActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.model.Clients
import com.zentenia.nicl.model.Patient
import com.zentenia.nicl.model.TechnicialModel
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * clientsArrayList is read on every bind and written when a row's checkbox changes. callbacks
 * receives those selection changes. techlist is the source of the technician spinner, and
 * getTechnicians clears and refills it.
 */
class SampleRecyclarViewAdapter2(context: Context, val clientsArrayList: ArrayList<Clients>, var callbacks: OnClecks, var techlist: ArrayList<TechnicialModel>) :
    RecyclerView.Adapter<SampleRecyclarViewAdapter2.ViewHolder>() {
    val context: Context = context
    /**
     * mYear, mMonth and mDay hold the last date chosen in show_Datepicker, with mMonth already
     * shifted to 1-based.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    /**
     * mHour and mMinute are the last time chosen, and they also seed the next time picker. The
     * first picker therefore opens at 00:00, and later ones open at the previous choice.
     */
    private var mHour: Int = 0
    private var mMinute: Int = 0
    /**
     * Set to true when the draw date field is tapped and again when a date is set; the draw time
     * flag below follows the same pattern for the time field.
     */
    var isDateSelected: Boolean = false
    var isTimeSelected: Boolean = false

    private val TAG = "ADAPTER"
    /**
     * The cast happens at construction, so building the adapter with a non-Activity context throws
     * ClassCastException right away rather than on the first dialog.
     */
    val activity: Activity = context as Activity
    /**
     * Cleared in onDialogClick just before its string form is handed to changeStatusLab as the ids
     * argument.
     */
    var myOrderIdForLabList: ArrayList<String>
    /**
     * Holds the placeholder "Select Draw Locality" at index 0 followed by "id::name" entries.
     * Every OK reply from getLaboratoryList replaces the whole contents.
     */
    var laboratoryList: ArrayList<String>
    var patientList: ArrayList<Patient>
    /**
     * techIdList and techNameList must stay the same length and order, because the transfer
     * spinner shows names but its selected position indexes ids.
     */
    var techIdList: ArrayList<String>
    /**
     * Set by the transfer spinner's selection listener. It is a field, so it keeps the last pick
     * across dialogs until the spinner reports a new one.
     */
    var selectedTechId: String? = null
    var techNameList: ArrayList<String>
    private var client_id: String = ""


    /**
     * All lists start empty. The technician lists get their placeholder on the first bind, and
     * laboratoryList gets its placeholder on the first OK laboratory reply.
     */
    init {
        myOrderIdForLabList = ArrayList()
        laboratoryList = ArrayList()
        patientList = ArrayList()
        techIdList = ArrayList()
        techNameList = ArrayList()
    }


    /**
     * Inflates with attachToRoot false, because RecyclerView itself attaches the row view to the
     * parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var vh : ViewHolder? = null
        try {
            val view = LayoutInflater.from(context).inflate(R.layout.view_list_item, parent, false)
            vh = ViewHolder(view)
        } catch (e: Exception) {
            Log.e("", e.message!!)
        }
        return vh!!
    }

    /**
     * All values are read from clientsArrayList[position]. The click listeners set here capture
     * this position, so they act on whatever entry sits at that index when tapped.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // techIdList and techNameList are shared by every row and rebuilt on each bind. The
        // placeholder always goes in first so both lists stay index-aligned with the transfer
        // spinner.
        techIdList.clear()
        techNameList.clear()
        techIdList.add("Select Technician")
        techNameList.add("Select Technician")
        // A stat order shows the stat label. The elapsed-time label appears only when elapsed_time
        // is neither null nor empty.
        if (clientsArrayList[position].stat_order == 1) {
            holder.txtstate.visibility = View.VISIBLE
            if (clientsArrayList[position].elapsed_time != null && clientsArrayList[position].elapsed_time != "") {
                holder.txtetime?.visibility = View.VISIBLE

            }
        } else {
            holder.txtstate.visibility = View.GONE
            holder.txtetime.visibility = View.GONE
        }
        // The text is set whether or not the label is visible.
        holder.txtetime.setText(clientsArrayList[position].elapsed_time)
        holder.txttime.setText(clientsArrayList[position].requested_draw_time)

        // For example, a techlist of two technicians with ids "7" and "9" yields techIdList
        // ["Select Technician", "7", "9"], with names in matching slots of techNameList.
        for (tech in techlist) {
            techIdList.add(tech.tech_id)
            techNameList.add(tech.tech_name)
        }

        // The selection checkbox is offered only for status "5".
        if (clientsArrayList[position].status.equals("5")) {
            holder.btnSelect.visibility = View.VISIBLE
        } else {
            holder.btnSelect.visibility = View.GONE
        }
        // The previous bind's listener would act on the row this view showed before.
        holder.btnSelect.setOnCheckedChangeListener(null)
        // Runs while no listener is attached, so restoring the stored state does not call
        // callbacks.onGetList.
        if (clientsArrayList[position].selected == true) {
            holder.btnSelect.isChecked = true
        } else {
            holder.btnSelect.isChecked = false
        }

        // A zero count hides the collected block. Any other count shows it with the number.
        if (clientsArrayList[position].totalCollected == 0) {
            holder.layoutCollected.visibility = View.GONE
        } else {
            holder.layoutCollected.visibility = View.VISIBLE
            // Prefixing an empty string turns the Int count into a String for the TextView.
            holder.txtCollectedOrders.text = "" + clientsArrayList[position].totalCollected
        }

        // The action icon is chosen in two places: status "5" here and statuses "0" to "4" in the
        // chain below. The same status values decide what tapping imgSwipeAccept does.
        if (clientsArrayList[position].status == "5") {
            holder.imgSwipeAccept.setImageResource(R.drawable.droffoff)

        } else {
            holder.imgSwipeAccept.visibility = View.VISIBLE

        }
        // The transfer button is shown only when clienttransfer is "1".
        if (clientsArrayList[position].clienttransfer.equals("1")) {
            holder.imgtranfer.visibility = View.VISIBLE
        } else {
            holder.imgtranfer.visibility = View.GONE
        }
        // Statuses "1" and "2" share the location icon; "3" and "4" get their own icons.
        if (clientsArrayList[position].status == "0") {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_chevron_right_black_24dp)
        } else if (clientsArrayList[position].status == "1") {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_location_on_black_24dp)
        } else if (clientsArrayList[position].status == "2") {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_location_on_black_24dp)
        } else if (clientsArrayList[position].status == "3") {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_home_blue)
        } else if (clientsArrayList[position].status == "4") {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_arrived)
        }

        // drawtimepicture, warningstatus and clientTypeStatus are numeric flags where only 1 shows
        // the related view.
        if (clientsArrayList[position].drawtimepicture == 1) {
            holder.imgTimeDraw.visibility = View.VISIBLE
        } else {
            holder.imgTimeDraw.visibility = View.GONE
        }

        if (clientsArrayList[position].warningstatus == 1) {
            holder.imgWarning.visibility = View.VISIBLE
        } else {
            holder.imgWarning.visibility = View.GONE
        }

        if (clientsArrayList[position].clientTypeStatus == 1) {
            holder.txtPriority.visibility = View.VISIBLE
            holder.txtPriority.text = clientsArrayList[position].client_type
        } else {
            holder.txtPriority.visibility = View.GONE
        }
        // The status badge colour follows the same "0" to "5" codes. Statuses "1" and "2" share
        // the accepted shape.
        when (clientsArrayList[position].status) {
            "0" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_assigned)
            "1" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
            "2" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
            "3" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_enroute)
            "4" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_arrived)
            "5" -> holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_collected)
        }

        try {
            holder.textName.text = clientsArrayList[position].clientName
            // Cleared first so that a reused row does not keep a previous client's hub name when
            // this client's hub name is null or empty.
            holder.txtServiceHub.text = ""
            if (clientsArrayList[position].servicehub_name != null) {
                if (clientsArrayList[position].servicehub_name != "")

                    holder.txtServiceHub.text = clientsArrayList[position].servicehub_name
            }
            holder.txtDistance.text = clientsArrayList[position].distance
            holder.textStatus.text = clientsArrayList[position].statusName
            holder.txtOrdersCount.text = "" + clientsArrayList[position].totalOrders
            holder.txtAddress.text = clientsArrayList[position].address
            // Every bind posts a new laboratory request. Each OK reply clears and refills
            // laboratoryList, so the list reflects the latest reply to arrive.
            getLaboratoryList(activity)

            // Tapping the row shows the visit and order ids in a Toast and opens PatientsActivity
            // with the client id, visit id and order ids as extras.
            holder.layout.setOnClickListener {
                val visitClientId = clientsArrayList[position].visitClientId
                Toast.makeText(
                    context,
                    "VisiClientId : " + visitClientId + "  orderIds : " + clientsArrayList[position].orderids,
                    Toast.LENGTH_SHORT
                ).show()
                activity.startActivity(
                    Intent(context, PatientsActivity::class.java)
                        .putExtra("clientID", clientsArrayList[position].clientId)
                        .putExtra(
                            "visitClientId",
                            "" + clientsArrayList[position].visitClientId
                        )
                        .putExtra(
                            "orderIds",
                            clientsArrayList[position].orderids
                        )
                )
            }

            holder.imgPhone.setOnClickListener {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. If no app handles it, startActivity throws ActivityNotFoundException,
                // which is caught below.
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:" + clientsArrayList[position].clientPhone)
                try {
                    activity.startActivity(callIntent)
                } catch (activityException: ActivityNotFoundException) {
                    Toast.makeText(context, "Something is not Right", Toast.LENGTH_SHORT).show()
                }
            }
            holder.imgtranfer.setOnClickListener {
                // Opens the transfer dialog for this row; techNameList was already rebuilt during
                // this bind.
                showTransferDialog(position)
            }

            // Routing by status: "2" leads to the En Route dialog, or to the error dialog when
            // validate is true and validValue is 1. "3" leads to the Arrived dialog, and "5" leads
            // to the laboratory dialog. Statuses "0", "1" and "4" do nothing on tap.
            holder.imgSwipeAccept.setOnClickListener {
                if (clientsArrayList.size > 0) {
                    if (clientsArrayList[position].status == "2") {
                        if (clientsArrayList[position].validate) {
                            // For example, status "2" with validate true and validValue 1 shows
                            // only the layout_reject_validate notice and sends nothing. With
                            // validValue 0 it opens the En Route reason dialog.
                            if (clientsArrayList[position].validValue == 1) {
                                showDialogWhenError()
                            } else {
                                // The first argument is the action type that showDialog switches
                                // on: 3 calls makeInRoute and 4 calls makeArrived.
                                showDialog(
                                    3,
                                    "En Route",
                                    "You are selecting to change status to En Route for this client. Please enter your explanation below and tap submit.",
                                    position
                                )
                            }
                        } else {
                            showDialog(
                                3,
                                "En Route",
                                "You are selecting to change status to En Route for this client. Please enter your explanation below and tap submit.",
                                position
                            )
                        }
                    } else if (clientsArrayList[position].status == "3") {
                        showDialog(
                            4,
                            "Arrived",
                            "You are selecting to change status to Arrived for this client. Please enter your explanation below and tap submit.",
                            position
                        )
                    } else if (clientsArrayList[position].status == "5") {
                        val clientId = clientsArrayList[position].clientId

                        // Drop-off needs both the client id and the visit id; they travel through
                        // the dialog into the request.
                        showLaboratoryDialog(
                            position,
                            clientId,
                            clientsArrayList[position].visitClientId
                        )
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Stores the selection on the model, then reports the whole list and the row position to
        // callbacks.
        holder.btnSelect.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The flag is written to the model before the callback, so the list passed to
                // onGetList already shows the change.
                clientsArrayList[position].selected = true
                callbacks.onGetList(true, position, clientsArrayList)
            } else {

                clientsArrayList[position].selected = false
                callbacks.onGetList(false, position, clientsArrayList)
            }
        }

    }

    override fun getItemCount(): Int {
        // One row per Clients entry.
        return clientsArrayList.size
    }


    /**
     * Looks up each row view once, when the holder is created, so that binds only set values on
     * views already found.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: LinearLayout = itemView.findViewById(R.id.layout) as LinearLayout
        var imgtranfer: ImageView = itemView.findViewById(R.id.imgtranfer) as ImageView
        var txtetime: TextView = itemView.findViewById(R.id.txtetime) as TextView
        var layoutCollected: RelativeLayout =
            itemView.findViewById(R.id.layoutCollected) as RelativeLayout
        var textName: TextView = itemView.findViewById(R.id.textName) as TextView
        var btnSelect: CheckBox = itemView.findViewById(R.id.btnSelect) as CheckBox
        var txtDistance: TextView = itemView.findViewById(R.id.txtDistance) as TextView
        var textStatus: TextView = itemView.findViewById(R.id.textStatus) as TextView
        var txtOrdersCount: TextView = itemView.findViewById(R.id.txtOrdersCount) as TextView
        var txtAddress: TextView = itemView.findViewById(R.id.txtAddress) as TextView
        var txtCollectedOrders: TextView =
            itemView.findViewById(R.id.txtCollectedOrders) as TextView
        var imgPhone: ImageView = itemView.findViewById(R.id.imgPhone) as ImageView
        var imgSwipeAccept: ImageView = itemView.findViewById(R.id.imgSwipeAccept) as ImageView
        var imgWarning: ImageView = itemView.findViewById(R.id.imgWarning) as ImageView
        var imgTimeDraw: ImageView = itemView.findViewById(R.id.imgTimeDraw) as ImageView
        var txtPriority: TextView = itemView.findViewById(R.id.txtPriority) as TextView
        var txtServiceHub: TextView = itemView.findViewById(R.id.txtsrvicehud) as TextView
        var txttime: TextView = itemView.findViewById(R.id.txttime) as TextView
        var txtstate: TextView = itemView.findViewById(R.id.stat) as TextView

    }

    /**
     * Shows a notice dialog whose only button dismisses it; no request is sent and the client's
     * status is unchanged.
     */
    private fun showDialogWhenError() {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // metric dimensions of the device screen
        val deviceWidth = size.x

        // Every dialog in this adapter uses the same setup: no title, a transparent window
        // background, a width 80 pixels narrower than the screen, content height and centred
        // placement.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_reject_validate)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        // Copying the window's current attributes first keeps everything that is not overridden
        // below.
        lp.copyFrom(dialog.window!!.attributes)
        // For example, on a 1080-pixel-wide screen the dialog is 1000 pixels wide.
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        dialog.findViewById<View>(R.id.btnSubmit).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Reason dialog for a status change. type picks the request sent on Submit (3 for En Route, 4
     * for Arrived); any other type just closes the dialog.
     */
    private fun showDialog(type: Int, title: String, description: String, position: Int) {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // metric dimensions of the device screen
        val deviceWidth = size.x

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_reject)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        dialog.findViewById<TextView>(R.id.txtTitle).text = title
        dialog.findViewById<TextView>(R.id.txtDescription).text = description

        val etReason = dialog.findViewById<View>(R.id.etReason) as EditText

        dialog.findViewById<View>(R.id.btnSubmit).setOnClickListener {
            // Trims leading and trailing characters up to and including space, which covers
            // control characters too. An empty reason is still sent.
            val reason = etReason.text.toString().trim { it <= ' ' }
            // The dialog is closed before the request starts, so a failed reply is reported by
            // errorAlert instead of leaving the dialog open.
            dialog.dismiss()

            when (type) {
                3 -> {
                    makeInRoute(position, reason)
                }
                4 -> {
                    makeArrived(position, reason)

                }
            }
        }

        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Asks whether to navigate with Waze or Google Maps. The choice is stored under PREF_MAP, so
     * later En Route replies in makeInRoute go straight to that app without asking again.
     */
    private fun showDialogForMap(address: String, latitude: String, longitude: String) {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // metric dimensions of the device screen
        val deviceWidth = size.x

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_choose_map)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        // The dialog cannot be cancelled with back or an outside tap, so it only closes when one
        // of the two apps is chosen.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<View>(R.id.waze).setOnClickListener {

            SharedPreferenceUtility.getInstance()
                .save(AppConstants.PREF_MAP, "waze")

            // %2C is the URL-encoded comma between latitude and longitude, and navigate=yes starts
            // routing straight away.
            val wazeUrl = "https://waze.com/ul?ll=$latitude%2C$longitude&navigate=yes"
            val uri = Uri.parse(wazeUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            this.context.startActivity(intent)
            dialog.dismiss()

        }

        dialog.findViewById<View>(R.id.googlemap).setOnClickListener {

            SharedPreferenceUtility.getInstance()
                .save(AppConstants.PREF_MAP, "googlemap")

            // Google Maps is given the encoded street address rather than coordinates. setPackage
            // limits the intent to the Google Maps app.
            val navigationIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address))
            val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            this.context.startActivity(mapIntent)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Returns true when PackageManager knows the package name; its NameNotFoundException is turned
     * into false.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = this.context.packageManager
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return false
    }

    /**
     * Posts status "3" (En Route) with the reason and the stored location. On an OK reply it may
     * start navigation, depending on the address, PREF_INROUTE, whether Waze is installed and
     * PREF_MAP; otherwise it reloads the client list.
     */
    private fun makeInRoute(position: Int, reason: String) {
        val clientId = clientsArrayList[position].clientId
        // Keys and values are paired by index, so both arrays must keep the same order. Status "3"
        // means En Route.
        val jsonKeys = arrayOf("tech_id", "statusnotes", "client_id", "status", "latitude", "longitude")
        val jsonValues = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            reason,
            clientId,
            "3",
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, ""),
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        )

        val builder = WebServiceHandler.createBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(context)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("InRoute", response)
                // The UI work (Toast, dialogs, startActivity) runs on the main thread whichever
                // thread delivers the response.
                activity.runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            val address =
                                clientsArrayList[position].address
                            Log.e("Address", "address::$address")

                            // An address shorter than five characters counts as missing. For
                            // example, "12 A" has length 4, so it gets the Toast and no navigation
                            // starts.
                            if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                val isAppInstalled = appInstalledOrNot("com.waze")
                                val inRouteType = SharedPreferenceUtility.getInstance().get(
                                    AppConstants.PREF_INROUTE,
                                    ""
                                )

                                // Navigation starts only when PREF_INROUTE is "YES". In any other
                                // case the list is reloaded instead, so with "YES" this path does
                                // not call getClients.
                                if (inRouteType == "YES") {

                                    // With Waze installed, the saved PREF_MAP decides: empty asks
                                    // via showDialogForMap, "waze" opens Waze, and any other value
                                    // opens Google Maps. Without Waze, Google Maps opens whatever
                                    // is saved.
                                    if (isAppInstalled) {
                                        val mapType =
                                            SharedPreferenceUtility.getInstance().get(
                                                AppConstants.PREF_MAP,
                                                ""
                                            )

                                        if (mapType.equals("", ignoreCase = true)) {
                                            val latitude =
                                                clientsArrayList[position].latitude
                                            val longitude =
                                                clientsArrayList[position].longitude
                                            showDialogForMap(address, latitude, longitude)

                                        } else if (mapType.equals("waze", ignoreCase = true)) {

                                            val wazeUrl =
                                                "https://waze.com/ul?ll=" + clientsArrayList[position].latitude + "%2C" + clientsArrayList[position].longitude + "&navigate=yes"
                                            val uri = Uri.parse(wazeUrl)
                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                            context.startActivity(intent)

                                        } else {

                                            val navigationIntentUri =
                                                Uri.parse("google.navigation:q=" + Uri.encode(address))
                                            val mapIntent =
                                                Intent(Intent.ACTION_VIEW, navigationIntentUri)
                                            mapIntent.setPackage("com.google.android.apps.maps")
                                            context.startActivity(mapIntent)

                                        }
                                    } else {
                                        val navigationIntentUri =
                                            Uri.parse("google.navigation:q=" + Uri.encode(address))
                                        val mapIntent =
                                            Intent(Intent.ACTION_VIEW, navigationIntentUri)
                                        mapIntent.setPackage("com.google.android.apps.maps")
                                        context.startActivity(mapIntent)

                                    }

                                } else {
                                    (context as NewMainActivity).getClients()
                                }


                            } else {
                                Toast.makeText(
                                    context,
                                    "Could not get destination location",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } else {
                            // A reply whose status is not "OK" shows the server's message under
                            // the "Orders" title.
                            MyApplication.errorAlert(
                                activity,
                                jsonObject.getString("message"),
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        // A reply that is not JSON, or lacks "status" or "message", is only
                        // logged, and the user sees nothing.
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_ACCEPT_CLIENT, builder, true)
    }

    /**
     * Sends the same six fields as makeInRoute with status "4" (Arrived). An OK reply only reloads
     * the client list; no navigation is offered.
     */
    private fun makeArrived(position: Int, reason: String) {
        val clientId = clientsArrayList[position].clientId

        val jsonKeys = arrayOf("tech_id", "statusnotes", "client_id", "status", "latitude", "longitude")
        val jsonValues = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            reason,
            clientId,
            "4",
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, ""),
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        )

        val builder = WebServiceHandler.createBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(context)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Arrived", response)
                activity.runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            (context as NewMainActivity).getClients()
                        } else {
                            MyApplication.errorAlert(
                                activity,
                                jsonObject.getString("message"),
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_ACCEPT_CLIENT, builder, true)
    }

    /**
     * Builds the drop-off dialog: notes, sign-in number, laboratory spinner and draw date and time
     * prefilled with the current moment. Update hands everything to LaboratoryUpdateListener, and
     * the dialog stays open until an OK reply in changeStatusLab or Cancel.
     */
    fun showLaboratoryDialog(position: Int, clientId: String, visitClientId: String) {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val deviceWidth = size.x

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_laboratory)
        if (dialog.window != null) dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val etNotes = dialog.findViewById<View>(R.id.etNotes) as EditText
        val etSignInNumber = dialog.findViewById<View>(R.id.etSignInNumber) as EditText
        val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as Button
        val btnUpdate = dialog.findViewById<View>(R.id.btnUpdate) as Button
        val spinnerLaboratory = dialog.findViewById<View>(R.id.spinnerLocality) as Spinner

        // If no laboratory reply has arrived yet, a new request is posted. Its reply comes
        // asynchronously, after the spinner adapter below has been built.
        if (laboratoryList.isEmpty()) {
            getLaboratoryList(activity)
        }

        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText

        val d = Date()
        // The default time is a 24-hour HH:mm string, such as 14:05; the date below uses the
        // yyyy-MM-dd pattern. Both fields use the same formats as the pickers, so the text sent
        // has one shape either way.
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        val currentdate =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        etDrawDate.setText(currentdate)


        // The spinner is backed by the shared laboratoryList, so index 0 is the "Select Draw
        // Locality" placeholder once a reply has filled it.
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, laboratoryList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLaboratory.adapter = adapter

        // Tapping a field opens a picker that overwrites that field's text.
        etDrawDate.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate)
        }
        etDrawTime.setOnClickListener {
            isTimeSelected = true

            show_Timepicker(etDrawTime)
        }


        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        // Receives the dialog's fields, the adapter itself and this row's position and ids.
        btnUpdate.setOnClickListener(LaboratoryUpdateListener(etNotes, etSignInNumber, spinnerLaboratory, activity, this, dialog, etDrawDate, etDrawTime, position, clientId, visitClientId))
        dialog.show()
    }

    /**
     * Posts the technician id and, on an OK reply, replaces laboratoryList with the placeholder
     * followed by one "laboratory_id::laboratory_name" entry per laboratory. A reply that is not
     * OK leaves the list unchanged.
     */
    private fun getLaboratoryList(activity: Activity) {
        val jsonKeys = arrayOf("tech_id")
        val jsonValues =
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""))

        val builder = WebServiceHandler.createBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Laboratories", response)
                activity.runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            val jsonArray = jsonObject.getJSONArray("laboratories")
                            laboratoryList.clear()
                            laboratoryList.add("Select Draw Locality")
                            for (i in 0 until jsonArray.length()) {
                                val laboratory = jsonArray.getJSONObject(i)
                                laboratoryList.add(
                                    laboratory.get("laboratory_id").toString() + "::" + laboratory.get("laboratory_name").toString()
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_LABORATORIES_LIST, builder, true)
    }

    /**
     * Sends the drop-off as a multipart request. orderids and patient_id go as empty strings, and
     * the draw date and time are joined into one drop_date value. On OK it closes the dialog and
     * reloads the list. Unlike the other handlers, unreadable JSON also shows an alert.
     */
    private fun changeStatusLab(
        dialog: Dialog,
        notes: String,
        signInNumber: String,
        drawLocality: String,
        etDrawDate: EditText?,
        etDrawTime: EditText?,
        position: Int,
        activity: Activity,
        ids: String,
        clientId: String,
        visitClientId: String

    ) {
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val latitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val longitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")

        // Date and time are joined with a single space into the yyyy-MM-dd HH:mm shape set by the
        // dialog defaults and the pickers.
        val dateTime =
            "${etDrawDate?.text} ${etDrawTime?.text}"

        val jsonKeys = arrayOf(
            "tech_id",
            "orderids",
            "patient_id",
            "laboratory_id",
            "drop_date",
            "signin_no",
            "notes",
            "latitude",
            "longitude",
            "client_id",
            "visit_client_id"
        )
        // Values are paired with jsonKeys by index, so the two empty strings land on orderids and
        // patient_id, and clientId and visitClientId fill the last two keys.
        val jsonValues = arrayOf(techId, "", "", drawLocality, dateTime, signInNumber, notes, latitude, longitude,clientId,visitClientId)
        val builder = WebServiceHandler.createMultiPartBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("DeliverToLab", response)
                activity.runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            dialog.dismiss()
                            (activity as NewMainActivity).getClients()
                        } else {
                            MyApplication.errorAlert(
                                activity,
                                jsonObject.getString("message"),
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(activity, "Couldn't deliver to the laboratory", "Orders")
                    }
                }
            }
        })

        webServiceHandler.postMultiPartWithStatus(AppConstants.URL_DELIVER_TO_LAB, builder, true)

    }

    /**
     * Opens on today's date and writes the chosen date as yyyy-MM-dd into the given field,
     * updating mYear, mMonth and mDay.
     */
    private fun show_Datepicker(etDrawDate: EditText?) {

        val c = Calendar.getInstance()
        val currentYear = c.get(Calendar.YEAR)
        val currentMonth = c.get(Calendar.MONTH)
        val currentDay = c.get(Calendar.DAY_OF_MONTH)


        val datePickerDialog =
            DatePickerDialog(context, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker,
                    year: Int,
                    monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    isDateSelected = true
                    // DatePicker months are zero-based, so the picked month index is shifted up by
                    // one before display.
                    mMonth = monthOfYear + 1
                    mYear = year
                    mDay = dayOfMonth

                    var yy = mYear.toString()
                    var mm = mMonth.toString()
                    var dd = mDay.toString()

                    // Single-digit parts get a leading zero. For example, month index 2 gives
                    // mMonth 3 and "03", and day 7 gives "07", which keeps the field in the same
                    // format as the default date.
                    if (mMonth.toString().length == 1) {
                        mm = "0$mMonth"
                    }

                    if (mDay.toString().length == 1) {
                        dd = "0$mDay"
                    }

                    etDrawDate?.setText("$yy-$mm-$dd")
                }
            }, currentYear, currentMonth, currentDay)
        datePickerDialog.show()
    }

    /**
     * Opens a 24-hour picker (the final true) at mHour:mMinute and writes HH:mm into the given
     * field. For example, 9 and 5 become "09:05".
     */
    private fun show_Timepicker(etDrawTime: EditText?) {
        val tpd = TimePickerDialog(context,
            { view, pHour, pMinute ->
                isTimeSelected = true
                mHour = pHour
                mMinute = pMinute

                var hh = pHour.toString()
                var mm = mMinute.toString()

                if (mHour.toString().length == 1)
                    hh = "0$mHour"
                if (mMinute.toString().length == 1)
                    mm = "0$mMinute"

                etDrawTime?.setText("$hh:$mm")

            }, mHour, mMinute, true
        )
        tpd.show()
    }

    /**
     * Lets the user pick another technician from techNameList and sends a transfer of this client
     * with an optional reason.
     */
    private fun showTransferDialog(position: Int) {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // metric dimensions of the device screen
        val deviceWidth = size.x

        // Same sizing as the other dialogs. The spinner here lists technician names, and Submit
        // posts the transfer.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_tranfer)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val etReason = dialog.findViewById(R.id.etReason) as EditText
        val spinnerTechnician = dialog.findViewById(R.id.spinnerReason) as Spinner
        val txtDescription = dialog.findViewById(R.id.txtDescription) as TextView
        val clientName = clientsArrayList[position].clientName
        txtDescription.text =
            "Please select the technician you would like to transfer $clientName To"


        // The spinner is backed by techNameList as it stands now: the placeholder first, then the
        // names rebuilt from techlist on the last bind.
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, techNameList)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTechnician.adapter = adapter

        spinnerTechnician?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {


                // techIdList and techNameList are filled in the same order, each starting with
                // "Select Technician", so spinner position i maps to techIdList[i]. Position 0
                // yields the placeholder text rather than an id.
                selectedTechId = techIdList[position]


            }

        }

        dialog.findViewById<View>(R.id.btnSubmit).setOnClickListener {
            // The placeholder at index 0 of techIdList blocks submission until a real technician is
            // chosen in the spinner.
            if (selectedTechId.equals("Select Technician")) {
                // Shown when the spinner still holds position 0; the dialog stays open.
                Toast.makeText(context, "PLease Select Technician", Toast.LENGTH_LONG).show()
            } else {
                // The reason is sent untrimmed, and the dialog is closed only by an OK reply in
                // transferClient.
                transferClient(dialog, position, this.activity, selectedTechId!!, etReason.text.toString())

            }
        }

        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * Resets all three technician lists to the placeholder state, then requests the list. On an OK
     * reply it appends one TechnicialModel per entry to techlist and copies ids and names into the
     * aligned lists. Unlike the other handlers, this one does not switch to the UI thread, since
     * it only fills lists.
     */
    fun getTechnicians() {

        techIdList.clear()
        techNameList.clear()
        // Clearing techlist here means a reply that is not OK, or unreadable, leaves only the
        // placeholders. Later binds then rebuild the spinner lists with just "Select Technician".
        techlist.clear()
        techIdList.add("Select Technician")
        techNameList.add("Select Technician")

        val jsonKeys = arrayOf("tech_id")
        val jsonValues =
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""))

        val builder = WebServiceHandler.createBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(context)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Clients", response)
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "OK") {
                        val jsonArray = jsonObject.getJSONArray("technicianlist")

                        for (i in 0 until jsonArray.length()) {
                            val technician = jsonArray.getJSONObject(i)
                            val techId = (technician.get("tech_id").toString())
                            val techName = (technician.get("tech_name").toString())

                            techlist.add(
                                TechnicialModel(techId, techName
                                )
                            )

                        }

                        // The copy runs over the whole techlist after the new entries are added,
                        // keeping techIdList and techNameList aligned behind their placeholders.
                        for (tech in techlist) {

                            techIdList.add(tech.tech_id)
                            techNameList.add(tech.tech_name)
                        }

                    }
                } catch (e: JSONException) {

                    e.printStackTrace()
                    Log.e("Technicians", e.toString())
                }

            }
        })
        webServiceHandler.post(AppConstants.URL_TECHNICIAN_LIST, builder, true)

    }

    /**
     * Multipart request from the current technician (PREF_USER_ID) naming newTechId as the new
     * owner of the client at position, with the current stored location and the notes. On OK it
     * closes the dialog and reloads the list.
     */
    private fun transferClient(
        dialog: Dialog,
        position: Int,
        activity: Activity,
        newTechId: String, notes: String

    ) {
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val latitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val longitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")

        val jsonKeys = arrayOf(
            "tech_id",
            "client_id",
            "latitude",
            "longitude",
            "newtechnicianid",
            "notes"
        )
        // Values follow jsonKeys by index, so newTechId pairs with "newtechnicianid" and notes
        // with "notes".
        val jsonValues = arrayOf(
            techId, clientsArrayList[position].clientId, latitude, longitude, newTechId, notes
        )
        val builder = WebServiceHandler.createMultiPartBuilder(jsonKeys, jsonValues)
        val webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("TransferClient", response)
                activity.runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            dialog.dismiss()
                            (activity as NewMainActivity).getClients()
                        } else {
                            MyApplication.errorAlert(
                                activity,
                                jsonObject.getString("message"),
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        webServiceHandler.postMultiPartWithStatus(AppConstants.URL_TRANSFER_CLIENTS, builder, true)

    }

    /**
     * Holds the drop-off submit logic, so that it can be called with an adapter instance from
     * outside the adapter.
     */
    companion object {
        /**
         * The laboratory dialog's Update button: refuses position 0 of the spinner, else sends the
         * drop-off for the chosen laboratory.
         */
        fun onDialogClick(etNotes: EditText, etSignInNumber: EditText, spinnerLaboratory: Spinner, activity: Activity, adapter: SampleRecyclarViewAdapter2, dialog: Dialog, etDrawDate: EditText, etDrawTime: EditText, position: Int, clientId: String, visitClientId: String, view: View) = with(adapter) {

                // Notes are trimmed and the sign-in number is sent as typed.
                val notes = etNotes.text.toString().trim()
                val signInNumber = etSignInNumber.text.toString()
                val drawLocality = spinnerLaboratory.selectedItem.toString()

                // Position 0 is the placeholder "Select Draw Locality" (or, if no laboratories
                // loaded, whatever is first), so nothing is sent and the dialog stays open.
                if (spinnerLaboratory.selectedItemPosition == 0) {
                    Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT).show()
                } else {
                    // entries are "id::name"; only the id is sent
                    // For an entry "12::Main Lab", idAndName is ["12", "Main Lab"], and "12" is sent
                    // as laboratory_id.
                    val idAndName = drawLocality.split("::")
                    myOrderIdForLabList.clear()

                    // An entry without "::" splits into one element, so the whole entry text would
                    // be sent as laboratory_id.
                    val laboratoryId = idAndName[0]


                    changeStatusLab(
                        dialog,
                        notes,
                        signInNumber,
                        laboratoryId,
                        etDrawDate,
                        etDrawTime,
                        position,
                        activity,
                        myOrderIdForLabList.toString(),
                        clientId,
                        visitClientId
                    )
                }

        }
    }
}
