/*
 * Binds a list of patients to rows of order actions and drives the dialogs that change those
 * orders on the server. getView fills a cached ViewHolder per row. It picks which actions show
 * from the patient's status string and order type, and wires taps to activities or to the collect,
 * reject, single-reject, drop-collection and laboratory dialogs. Each dialog's update button
 * checks its inputs and hands off to a method that builds a multipart form and posts it through
 * WebServiceHandler, with a listener class receiving the reply. Attachments and scans arrive later
 * through the picker callbacks, which write into adapter fields and into views of the most
 * recently opened status dialog.
 */
package com.zentenia.nicl.adapter

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.zentenia.nicl.R
import com.zentenia.nicl.activity.FileSelectionActivity
import com.zentenia.nicl.activity.MissedDrawActivity
import com.zentenia.nicl.activity.OrderSubjectsActivity
import com.zentenia.nicl.activity.PatientAddActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.barcode.scannerView
import com.zentenia.nicl.helper.ImagePicker
import com.zentenia.nicl.helper.PermissionHelper
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.helper.Utils
import com.zentenia.nicl.model.Order
import com.zentenia.nicl.model.Patient
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The superclass is built with only a context and layout id, so its own item list stays empty;
 * rows come from patientList, whose size getCount reports. reasonsIds and reasons are parallel
 * lists: the reason spinner shows reasons, and the chosen position indexes reasonsIds.
 */
class PatientAdapter(context: Context, id: Int, list: ArrayList<Patient>, reasonsIds: ArrayList<String>, reasons: ArrayList<String>, var callbacks: OnClecks) : ArrayAdapter<Order>(context, id), PermissionHelper.PermissionCallback, FileSelectionActivity.FilePicker, ImagePicker.Picker, scannerView.BarcodePicker {
    /**
     * layoutSelected, layoutBarcode, txtFileName, txtBarCodeDetails and imgDelete are bound in
     * showDialog, and the picker callbacks write into them, so they always refer to the latest
     * status dialog; reading any of them before a status dialog has opened throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layoutSelected: RelativeLayout
    lateinit var layoutBarcode: RelativeLayout
    lateinit var txtFileName: TextView
    /**
     * Patient status as an Int, captured when showDialog opens; the update checks and changeStatus
     * read it to decide whether a collect carries draw details.
     */
    var status: Int = 0;
    /**
     * Set by changeStatus to 1 for a reject and 5 otherwise, and used there to choose the reject
     * or collect endpoint.
     */
    var newStatus: Int = 0;
    lateinit var txtBarCodeDetails: TextView

    lateinit var imgDelete: ImageView
    /**
     * Path of the last attached file or photo. A non-empty value is what makes changeStatus attach
     * myImagePathList as image parts; it is cleared when a status dialog opens and by the delete
     * icon.
     */
    var imgPath: String = ""
    var barCodeString: String = ""
    /**
     * Last time chosen in the time picker. show_Timepicker opens at this value, which starts at
     * 00:00 and carries over from one dialog to the next.
     */
    private var mHour: Int = 0
    private var mMinute: Int = 0

    /**
     * Last date chosen in the date picker, with the month stored 1-based.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    var isDateSelected: Boolean = false
    var isTimeSelected: Boolean = false
    /**
     * Set when the camera or file icon is tapped; onPermissionGranted reads it to open the file
     * picker when true and the camera picker when false.
     */
    var openFile: Boolean = false
    /**
     * Row whose Print action was tapped; onPermissionGranted uses it to choose which patient's
     * file to fetch.
     */
    var selectedPos: Int = 0
    /**
     * Order ids of the row being handed to a laboratory, rebuilt by showLaboratoryDialog and read
     * by changeStatusLab.
     */
    var myOrderIdForLabList: ArrayList<String> = ArrayList()
    /**
     * Scanned barcodes of the open status dialog, sent as scan_data in list form, for example [A1,
     * B2].
     */
    var myBarcodeList: ArrayList<String> = ArrayList()
    /**
     * File names shown in the dialog. They are kept in step with myImagePathList, which holds the
     * full paths that changeStatus uploads.
     */
    var myImageList: ArrayList<String> = ArrayList()
    var myImagePathList: ArrayList<String> = ArrayList()
    /**
     * Source of the laboratory spinner in showLaboratoryDialog, whose index 0 is taken as a
     * placeholder that cannot be submitted.
     */
    var laboratoryList: ArrayList<String> = ArrayList()
    var mContext: Context = context
    val resId: Int = id
    val patientList: ArrayList<Patient> = list
    var reasonIDList: ArrayList<String> = reasonsIds
    var reasonList: ArrayList<String> = reasons
    var statusArrayList: ArrayList<String> = ArrayList<String>()
    /**
     * Request code given to this adapter's own PermissionHelper; onPermissionGranted opens a
     * picker only for this code.
     */
    val REQUEST_WRITE_STORAGE = 1002

    /**
     * Rows are recycled. A fresh inflate looks up every child once into a ViewHolder stored as the
     * view's tag, and a reused view gets its holder back from that tag. Text, visibilities and
     * click listeners are all set again on each call, so that a recycled row drops what it showed
     * for the patient it held before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var mView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            val li = LayoutInflater.from(context)
            mView = li.inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtName1 = mView?.findViewById(R.id.txtName1)
            holder.txtstate = mView?.findViewById(R.id.text1111)
            holder.txtetime = mView?.findViewById(R.id.textttttt)
            holder.txtUrgency = mView?.findViewById(R.id.txtUrgency)
            holder.txtDate = mView?.findViewById(R.id.txtDate)
            holder.txtRoom = mView?.findViewById(R.id.txtRoom)
            holder.txtStatus = mView?.findViewById(R.id.textStatus)
            holder.imgTimeDraw = mView?.findViewById(R.id.imgTimeDraw)
            holder.txtCurrency = mView?.findViewById(R.id.txtCurrency)
            holder.notValidate = mView?.findViewById(R.id.notValidated)
            holder.txtTotalOrders = mView?.findViewById(R.id.txtTotalOrders)
            holder.imgWarning = mView?.findViewById(R.id.imgWarning)
            holder.txtTime = mView?.findViewById(R.id.txtTime)

            holder.layoutPrint = mView?.findViewById(R.id.layoutPrint)
            holder.layoutCollect = mView?.findViewById(R.id.layoutCollect)
            holder.layoutLaboratory = mView?.findViewById(R.id.layoutLaboratory)
            holder.layoutdropcollection = mView?.findViewById(R.id.layoutdropcollection)
            holder.layoutMessage = mView?.findViewById(R.id.layoutMessage)
            holder.layoutReject = mView?.findViewById(R.id.layoutReject)
            holder.imgTimeDraw1 = mView?.findViewById(R.id.imgTimeDraw1)
            holder.imgmissed = mView?.findViewById(R.id.imgmissed)
            holder.layoutmissed = mView?.findViewById(R.id.layoutmissed)
            mView?.tag = holder
        } else {
            holder = mView!!.tag as ViewHolder
        }
        // A new helper is built on every bind, asking for storage and camera under
        // REQUEST_WRITE_STORAGE. mContext must be an Activity, or the cast throws
        // ClassCastException.
        permissionHelper = PermissionHelper(mContext as Activity, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_WRITE_STORAGE)
        holder.txtName1?.text = patientList.get(position).patientName
        holder.txtDate?.text = patientList.get(position).patientDob
        holder.txtUrgency?.text = patientList.get(position).urgency
        holder.txtRoom?.text = "Room ${patientList.get(position).room}"
        holder.txtStatus?.text = patientList.get(position).statusName
        holder.txtetime?.text = patientList.get(position).elapsed_time

        // The stat label shows for stat_order 1, and the elapsed time shows only when that row
        // also has a non-null, non-empty elapsed_time.
        if (patientList.get(position).stat_order==1){
            holder.txtstate?.visibility=View.VISIBLE
            if (patientList.get(position).elapsed_time!=null && patientList.get(position).elapsed_time!=""){
            holder.txtetime?.visibility=View.VISIBLE}

        }else{
            holder.txtstate?.visibility=View.GONE
            holder.txtetime?.visibility=View.GONE

        }
        // Sends a laboratory list request on each bind; the reply goes to LaboratoryListListener.
        getLaboratoryList(context as Activity)
        // This local string shadows the Int status field inside getView. Statuses 5 and 6 share
        // one colour, and any value outside 0 to 6 leaves the background as it was.
        val status: String = patientList.get(position).status
        when (status) {
            "0" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_assigned)
            "1", "2" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
            "3" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_enroute)
            "4" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_arrived)
            "5" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
            "6" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
        }
        holder.txtCurrency?.text = patientList.get(position).labTestCode
        holder.txtTotalOrders?.text = "${patientList.get(position).totalOrders} Total Orders"
        // drawTimePicture 1 shows the clock icon with drawTime; otherwise the text is emptied so
        // that a recycled row loses the old time.
        if (patientList.get(position).drawTimePicture == 1) {
            holder.imgTimeDraw?.visibility = View.VISIBLE
            holder.txtTime?.text = patientList.get(position).drawTime
        } else {
            holder.imgTimeDraw?.visibility = View.GONE
            holder.txtTime?.text = ""
        }

        if (patientList.get(position).warningStatus == 1) {
            holder.imgWarning?.visibility = View.VISIBLE

        } else {
            holder.imgWarning?.visibility = View.GONE
        }

        // Both start hidden on every bind because only some status and type branches below show
        // them; without this, a recycled row could keep them visible.
        holder.layoutdropcollection?.visibility = View.GONE
        holder.layoutmissed?.visibility = View.GONE
        // Actions by status. Status 5 offers laboratory delivery once orderValidate is "1" and
        // shows a not-validated label otherwise. Status 4 offers collect and reject, and every
        // other status offers reject only. For example, a status "5" row with orderValidate "0"
        // and orderType 2 shows the label, the imgTimeDraw1 icon and the missed-draw layout.
        when (status) {


            "5" -> {
                if (patientList.get(position).orderValidate == "1") {
                    getLaboratoryList(mContext as Activity)
                    holder.layoutLaboratory?.visibility = View.VISIBLE
                    holder.notValidate?.visibility = View.GONE
                } else {
                    holder.notValidate?.visibility = View.VISIBLE
                    holder.layoutLaboratory?.visibility = View.GONE
                }
                if (patientList.get(position).orderType==2){
                    holder.imgTimeDraw1?.visibility = View.VISIBLE
                    // Uses !!, so the row layout must contain layoutmissed.
                    holder.layoutmissed!!.visibility = View.VISIBLE
                }else{
                    holder.imgTimeDraw1?.visibility = View.GONE
                }
                holder.layoutCollect?.visibility = View.GONE
                holder.layoutReject?.visibility = View.GONE
            }
            "4" -> {
                holder.layoutLaboratory?.visibility = View.GONE
                holder.layoutCollect?.visibility = View.VISIBLE
                holder.layoutReject?.visibility = View.VISIBLE
                holder.notValidate?.visibility = View.GONE
                holder.imgTimeDraw1?.visibility = View.GONE
            }
            else -> {
                holder.layoutLaboratory?.visibility = View.GONE
                holder.layoutCollect?.visibility = View.GONE
                holder.layoutReject?.visibility = View.VISIBLE
                holder.notValidate?.visibility = View.GONE
                holder.imgTimeDraw1?.visibility = View.GONE
            }
        }

        // Type 2 orders at status 4 also get the drop-collection and missed-draw actions, on top
        // of collect and reject.
        if(status=="4"&&patientList.get(position).orderType==2){
            holder.layoutdropcollection?.visibility = View.VISIBLE
            holder.layoutmissed!!.visibility = View.VISIBLE
        }

        // Listeners are set again on each bind so that the position they capture matches the row
        // now shown.
        holder.layoutMessage?.setOnClickListener {
            mContext.startActivity(Intent(mContext, OrderSubjectsActivity::class.java).putExtra("orderId",
                    patientList.get(position).orderID.toString()).putExtra("orderCode",
                    patientList.get(position).orderCode))
        }

        // Print only records the row and asks through PatientsActivity's shared helper, with this
        // adapter as the callback; when that helper is null, nothing happens.
        holder.layoutPrint?.setOnClickListener {
            selectedPos = position
            if (PatientsActivity.permissionHelper != null) {
                PatientsActivity.permissionHelper?.request(this)
            }
        }

        holder.imgmissed?.setOnClickListener {
            val intent = Intent(mContext, MissedDrawActivity::class.java)
            intent.putExtra("clientId",patientList.get(position).clientID)
            intent.putExtra("orderId",patientList.get(position).orderID.toString())
            intent.putExtra("patientName",patientList.get(position).patientName)
            mContext.startActivity(intent)
        }

        // Type 2 orders go to PatientAddActivity with the client, order and patient name; other
        // types open the collect dialog.
        holder.layoutCollect?.setOnClickListener {
            if (patientList.get(position).orderType==2){
                val intent = Intent(mContext, PatientAddActivity::class.java)
                intent.putExtra("clientId",patientList.get(position).clientID)
                intent.putExtra("orderId",patientList.get(position).orderID.toString())
                intent.putExtra("patientName",patientList.get(position).patientName)

                mContext.startActivity(intent)
            }else{
                showDialog("collect", position)
            }

        }

        holder.layoutdropcollection?.setOnClickListener {
            showDropCollectionDialog(position,patientList.get(position).orderID.toString())

        }

        holder.layoutReject?.setOnClickListener {
            showDialog("reject", position)
        }

        holder.layoutLaboratory?.setOnClickListener {
            showLaboratoryDialog(position)
        }

        // Uses !!, so the row layout must contain imgTimeDraw1.
        holder.imgTimeDraw1!!.setOnClickListener {
            val intent = Intent(mContext, PatientAddActivity::class.java)
            intent.putExtra("clientId",patientList.get(position).clientID)
            intent.putExtra("orderId",patientList.get(position).orderID.toString())
            intent.putExtra("patientName",patientList.get(position).patientName)

            mContext.startActivity(intent)
        }

        return mView!!
    }


    /**
     * Opens the status dialog for a collect or a reject of the row's orders. The dialog is as wide
     * as the screen less 80 pixels, so a width of 1080 gives 1000. For collect, each order is
     * listed as a checked checkbox and the attachment controls show. The update button checks the
     * inputs and passes them to changeStatus.
     */
    private fun showDialog(type: String, position: Int) {

        // Parsed with toInt, so a non-numeric status throws NumberFormatException. The value is
        // kept in the field because the update handler and changeStatus read it later.
        status = patientList[position].status!!.toInt();
        isDateSelected = false
        isTimeSelected = false
        // Each dialog starts with no attachments and no scans of its own.
        imgPath = ""
        myImagePathList.clear()
        myImageList.clear()
        myBarcodeList.clear()
        val activity: Activity = mContext as Activity
        /*Get device dimensions*/
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val txtOrder = dialog.findViewById(R.id.txtOrder) as TextView
        txtOrder.text = "Change the order status for #${patientList[position].orderCode}"
        val etNotes = dialog.findViewById(R.id.etNotes) as EditText


        //        -------------Select File Controls
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val fileSelectLayout = dialog.findViewById(R.id.file_select_layout) as LinearLayout
        val imgFile = dialog.findViewById(R.id.imgFile) as ImageView
        layoutBarcode = dialog.findViewById(R.id.layoutBarcode) as RelativeLayout
        layoutSelected = dialog.findViewById(R.id.layoutSelected) as RelativeLayout
        txtFileName = dialog.findViewById(R.id.txtFileName) as TextView
//        ------Barcode controls
        txtBarCodeDetails = dialog.findViewById(R.id.txtScanDetails) as TextView
        imgDelete = dialog.findViewById(R.id.imgDelete) as ImageView
        val imgCamera = dialog.findViewById(R.id.imgCamera) as ImageView
        val imgBarCode = dialog.findViewById(R.id.imgBarcode) as ImageView
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerLocality = dialog.findViewById(R.id.spinnerLocality) as Spinner
        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner
        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw = dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason = dialog.findViewById(R.id.layoutRejectReason) as LinearLayout
        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText
        val txtTitle = dialog.findViewById(R.id.txtTitle) as TextView
        val scrollOrderIds = dialog.findViewById(R.id.scrollOrderIds) as ScrollView
        val layoutIds = dialog.findViewById(R.id.layoutIds) as LinearLayout

        // The date and time fields start at now, as yyyy-MM-dd and HH:mm, the forms that
        // changeStatus joins into drawdate.
        val d = Date()
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        etDrawDate.setText(date)
        fileSelectLayout.visibility = View.GONE
        if (type == "collect") {
            scrollOrderIds.visibility = View.VISIBLE
            layoutIds.visibility = View.VISIBLE
            fileSelectLayout.visibility = View.VISIBLE
            layoutRejectReason.visibility = View.GONE

            // Adds one checked box per order; clearing one opens a reject for that order alone.
            setCheckableIds(layoutIds, position)
            txtTitle.text = patientList[position].patientName
        }
        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        // Delete drops every attachment at once, and emptying imgPath stops changeStatus from
        // adding image parts.
        imgDelete!!.setOnClickListener {
            myImagePathList.clear()
            myImageList.clear()
            layoutSelected!!.visibility = View.GONE
            imgPath = ""
        }
        /*Set Data */
        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, reasonList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.setAdapter(adapter)
        btnCancel!!.setOnClickListener { dialog.dismiss() }

        etDrawDate!!.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate!!)
        }
        etDrawTime!!.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime!!)
        }
        if (type == "reject") {
            layoutRejectReason.visibility = View.VISIBLE
            layoutDraw.visibility = View.GONE
        } else {
            layoutRejectReason.visibility = View.GONE
            layoutDraw.visibility = View.VISIBLE
        }
        spinnerLocality.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Choosing OTHER reveals the free-text field, which the update then requires.
                if (spinnerLocality.selectedItem.toString() == "OTHER") {
                    etOther.visibility = View.VISIBLE
                } else {
                    etOther.visibility = View.GONE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        })
        //        For Scanning
        imgBarCode.setOnClickListener {
            scannerView.setOnBarcodePickListener(this@PatientAdapter)
            mContext.startActivity(Intent(mContext, scannerView::class.java))

        }
        imgCamera.setOnClickListener {
            openFile = true
            ImagePicker.picker = this@PatientAdapter
            mContext.startActivity(Intent(mContext, ImagePicker::class.java))
        }

        imgFile.setOnClickListener {
            openFile = true
            FileSelectionActivity.setOnFilePickListener(this@PatientAdapter)
            mContext.startActivity(Intent(mContext, FileSelectionActivity::class.java).putExtra("filter", "file"))
        }
        // The aa label lets each failed check return from the click only, leaving the dialog open.
        btnUpdate!!.setOnClickListener aa@{
            val notes = etNotes!!.text.toString().trim()
            val other = etOther!!.text.toString()
            var drawLocality = ""
            var ids = ""
            // Draw details are checked only when the patient was at status 4 and this is not a
            // reject. At least one order must be checked, a locality other than index 0 must be
            // chosen, and text must be given when OTHER is picked.
            if (status == 4 && type != "reject") {
                ids = getCheckedIds(layoutIds)
                if (TextUtils.isEmpty(ids)) {
                    Toast.makeText(activity, "Please select atleast one order id", Toast.LENGTH_SHORT).show()
                    return@aa
                }
                drawLocality = spinnerLocality.selectedItem.toString()
                if (spinnerLocality.selectedItemPosition == 0) {
                    Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT).show()
                    return@aa
                } else if (spinnerLocality.selectedItem.toString() == "OTHER" && TextUtils.isEmpty(other)) {
                    Toast.makeText(activity, "Please fill other field", Toast.LENGTH_SHORT).show()
                    return@aa
                }
            }

            // A reject needs a real reason rather than the Select Reason entry, and non-empty
            // trimmed notes.
            if (type == "reject") {
                if (spinnerReason.selectedItem.toString() == "Select Reason") {
                    Toast.makeText(activity, "Please Select Reason", Toast.LENGTH_SHORT).show()
                    return@aa
                } else if (TextUtils.isEmpty(notes)) {
                    Toast.makeText(activity, "please enter notes", Toast.LENGTH_SHORT).show()
                    return@aa
                }
            }
            // This is also read for collect, where the reason spinner is hidden and stays on its
            // first item. reasonIDList must be at least as long as reasonList, or this throws
            // IndexOutOfBoundsException.
            val reasonId = reasonIDList.get(spinnerReason.selectedItemPosition)

            changeStatus(dialog, notes, other, drawLocality, etDrawDate, etDrawTime, type, position, activity, reasonId, ids)
        }
        dialog.show()
    }

    /**
     * Opens the drop-collection dialog for one order of the row. It offers a count from 0 to 100
     * plus date, time and a reason field, and passes them to batchCollect without checks.
     */
    private fun showDropCollectionDialog(position: Int,orderid :String) {
        // The spinner entries are the strings "0" to "100", so index i shows i.
        val counts = Array(101) { it.toString() }
        isDateSelected = false
        isTimeSelected = false
        val activity: Activity = mContext as Activity
        /*Get device dimensions*/
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_drop)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val etDrawDate =dialog.findViewById(R.id.etcymnder) as EditText
        val etDrawTime =dialog.findViewById(R.id.ettime) as EditText
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val etReason = dialog.findViewById(R.id.etReason) as EditText

        val d = Date()
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        etDrawDate.setText(date)

        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner


        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, counts)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.setAdapter(adapter)
        btnCancel!!.setOnClickListener { dialog.dismiss() }

        // The reason field's text is what batchCollect sends as the notes.
        btnUpdate!!.setOnClickListener {
            val total =spinnerStatus.selectedItem.toString()
            batchCollect(dialog, etDrawDate, etDrawTime, position, activity, orderid,total,etReason.text!!.toString())
        }

        etDrawDate!!.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate!!)
        }
        etDrawTime!!.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime!!)
        }
        spinnerStatus!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        })

        dialog.show()
    }

    /**
     * Opens a reject dialog for a single order after its checkbox in the collect dialog is
     * cleared, reusing the status layout with only reason and notes visible. Cancel sets every
     * checkbox back to checked, which undoes the clear. Update needs notes and sends a reject
     * carrying this order id alone, passing layoutIds on to the reply listener.
     */
    private fun showSingleRejectDialog(orderCode: String, orderId: Int, position: Int, layoutIds: LinearLayout) {
        val activity: Activity = mContext as Activity
        /*Get device dimensions*/
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val txtTitle = dialog.findViewById(R.id.txtOrder) as TextView
        txtTitle.text = "Change the order status for #$orderCode"
        val etNotes = dialog.findViewById(R.id.etNotes) as EditText


        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val fileSelectLayout = dialog.findViewById(R.id.file_select_layout) as LinearLayout
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner
        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw = dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason = dialog.findViewById(R.id.layoutRejectReason) as LinearLayout
        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText


        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        fileSelectLayout.visibility = View.GONE

        /*Set Data */
        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, reasonList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.setAdapter(adapter)

        // Setting isChecked to true fires the change listener only for the box that was cleared.
        // That listener ignores checked events, so this does not reopen the dialog.
        btnCancel!!.setOnClickListener {
            dialog.dismiss()
            //undo check
            var i = 0
            val childcount = layoutIds!!.childCount
            while (i < childcount) {
                val checkBox = layoutIds!!.getChildAt(i) as CheckBox
                checkBox.isChecked = true
                i++
            }
        }

        layoutRejectReason!!.visibility = View.VISIBLE
        layoutDraw!!.visibility = View.GONE

        btnUpdate!!.setOnClickListener aa@{
            val notes = etNotes!!.text.toString().trim()
            val other = etOther!!.text.toString()
            val drawLocality = ""
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@aa
            }
            // The reason index maps into reasonIDList as in showDialog; here only the notes are
            // checked, not the reason.
            val reasonId = reasonIDList.get(spinnerReason.selectedItemPosition)
            changeStatus(dialog, notes, other, drawLocality, etDrawDate, etDrawTime, "reject", position, activity, reasonId, orderId.toString(),layoutIds)
        }
        dialog.show()
    }

    /**
     * Joins the tags of checked boxes with commas. For example, tags 11, 12 and 13 with 12 cleared
     * give "11,12", and no checked box gives an empty string, which showDialog refuses. Every
     * child must be a CheckBox, or the cast throws.
     */
    private fun getCheckedIds(layoutIds: LinearLayout): String {
        var ids = ""
        val childcount = layoutIds.childCount
        for (i in 0 until childcount) {
            val checkBox = layoutIds.getChildAt(i) as CheckBox
            if (checkBox.isChecked) ids += "${checkBox.tag.toString()},"
        }
        // Drops the trailing comma that the loop leaves.
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length - 1)
        }
        return ids
    }

    /**
     * Parses the row's ordersArray as a JSON array of objects with ordercode, labtestcode and
     * orderid. It adds one box per order, labelled with code and test and tagged with the Int
     * order id. A malformed array or a missing key throws JSONException out of showDialog.
     */
    private fun setCheckableIds(layoutIds: LinearLayout, position: Int) {
        val patientOrders = patientList[position].ordersArray
        val arr = JSONArray(patientOrders)
        val count: Int = arr.length()
        for (i in 0 until count) {
            val jsonObject = arr.getJSONObject(i)
            val checkBox = CheckBox(mContext)
            checkBox.text = "${jsonObject.getString("ordercode")} ${jsonObject.getString("labtestcode")}"
            checkBox.tag = jsonObject.getInt("orderid")
            // The box is checked before the listener is attached, so this first check does not
            // open a reject dialog.
            checkBox.isChecked = true
            layoutIds.addView(checkBox)
            // Only clearing a box acts; the tag is read back as Int, matching how it was set
            // above.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!isChecked) {
                    val orderid = buttonView.tag as Int
                    val orderCode = jsonObject.getString("ordercode")
                    showSingleRejectDialog(orderCode, orderid, position, layoutIds)
                }
            }
        }
    }

    /**
     * Opens a date picker at today; on a choice it stores the parts and writes yyyy-MM-dd into the
     * given field.
     */
    private fun show_Datepicker(etDrawDate: EditText) {
        val c = Calendar.getInstance()
        val currentYear = c.get(Calendar.YEAR)
        val currentMonth = c.get(Calendar.MONTH)
        val currentDay = c.get(Calendar.DAY_OF_MONTH)


        DatePickerDialog(mContext, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            isDateSelected = true
            // DatePicker months are 0-based, hence the +1.
            mMonth = monthOfYear + 1
            mYear = year
            mDay = dayOfMonth
            // Month and day are padded to two digits, so month index 2 and day 5 give "-03-05".
            var yy = mYear.toString()
            var mm = mMonth.toString()
            var dd = mDay.toString()
            if (mMonth.toString().length == 1) {
                mm = "0" + mMonth.toString()
            }
            if (mDay.toString().length == 1) {
                dd = "0" + mDay.toString()
            }
            etDrawDate!!.setText("$yy-$mm-$dd")
        }, currentYear, currentMonth, currentDay).show()
    }

    /**
     * Opens a 24-hour time picker at mHour:mMinute and writes the pick as HH:mm, padding single
     * digits, so 9 and 5 give 09:05.
     */
    private fun show_Timepicker(etDrawTime: EditText) {
        TimePickerDialog(mContext, TimePickerDialog.OnTimeSetListener { timePicker, pHour, pMinute ->
            isTimeSelected = true
            mHour = pHour
            mMinute = pMinute
            var hr = pHour.toString()
            var mnt = mMinute.toString()
            if (mHour.toString().length == 1) {
                hr = "0" + mHour.toString()
            }
            if (mMinute.toString().length == 1) {
                mnt = "0" + mMinute.toString()
            }
            etDrawTime!!.setText("$hr:$mnt")
        }, mHour, mMinute, true).show()
    }

    /**
     * Builds and posts the status change for the row. The form fields are chosen in steps, and
     * each later step replaces the builder. First comes a base set, then the same plus orderids
     * when ids is not empty. Last, for a non-reject on a status-4 patient, comes the collect set
     * with status, locality, other text, drawdate, orderids and scan_data. Attachments are added
     * to whichever builder remains.
     */
    private fun changeStatus(dialog: Dialog, notes: String, other: String, drawLocality: String, etDrawDate: EditText,
                             etDrawTime: EditText, type: String, position: Int,
                             activity: Activity, reasonId: String, ids: String, layoutIds: LinearLayout? = null) {

        // A reject goes to the reject endpoint and anything else to the collect endpoint.
        if (type == "reject") {
            newStatus = 1;
        } else {
            newStatus = 5
        }
        // The technician id and the stored coordinates are read through SharedPreferenceUtility
        // with empty-string defaults.
        val techID = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val latitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val longitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        var builder = WebServiceHandler.createMultiPartBuilder(
                arrayOf("tech_id", "client_id", "patient_id", "reason", "statusnotes", "latitude", "longitude"),
                arrayOf(techID, patientList[position].clientID, patientList[position].patientID, reasonId, notes, latitude, longitude))

        if (!TextUtils.isEmpty(ids)) {
            builder = WebServiceHandler.createMultiPartBuilder(
                    arrayOf("tech_id", "client_id", "patient_id", "reason", "statusnotes", "orderids", "latitude", "longitude"),
                    arrayOf(techID, patientList[position].clientID, patientList[position].patientID, reasonId, notes, ids, latitude, longitude))
        }
        // status here is the patient's status when the dialog opened, while the status field sent
        // is the row's current status string.
        if (status == 4 && type != "reject") {
            // Joins the two fields, giving yyyy-MM-dd HH:mm when they hold the defaults or picker
            // output.
            val drawDate = "${etDrawDate.text} ${etDrawTime.text}"
            // scan_data is the barcode list's toString, for example [A1, B2], or [] when nothing
            // was scanned.
            builder = WebServiceHandler.createMultiPartBuilder(
                    arrayOf("tech_id", "client_id", "patient_id", "status", "statusnotes", "draw_locality", "other_data", "drawdate", "orderids", "scan_data", "latitude", "longitude"),
                    arrayOf(techID, patientList[position].clientID, patientList[position].patientID, patientList[position].status, notes, drawLocality, other, drawDate, ids, myBarcodeList.toString(), latitude, longitude))

        }

        // Files are attached only when imgPath is set. Each one becomes an image[] part, named and
        // typed from getFileNameAndType, and the whole myImagePathList is sent, not just imgPath.
        if (!TextUtils.isEmpty(imgPath)) {
            builder.setType(MultipartBody.FORM)
            //for multiple images send values
            for (i in myImagePathList.indices) {
                val mFileData = WebServiceHandler.getFileNameAndType(myImagePathList.get(i))
                Log.e("type", "" + mFileData[1])
                val type = mFileData[1]
                builder.addFormDataPart("image[]", mFileData[0] + "", RequestBody.create(MediaType.parse(type), File(myImagePathList.get(i))))

            }
        }
        val handler = WebServiceHandler(activity)
        // ChangeStatusListener receives the dialog, type, ids, layoutIds, this adapter and the
        // position to handle the reply.
        handler.setServiceListener(ChangeStatusListener(activity, dialog, type, ids,layoutIds,this@PatientAdapter, position))
        if (newStatus == 5) {
            handler.postMultiPartWithStatus(AppConstants.URL_COLLECT_PATIENT_ORDERS, builder, true)

        } else {
            handler.postMultiPartWithStatus(AppConstants.URL_REJECT_PATIENT_ORDERS, builder, true)

        }
    }


    /**
     * Opens the dialog for handing the row's orders to a laboratory, with a laboratory spinner,
     * date and time set to now, notes and a sign-in number. Update refuses index 0 and sends every
     * order id of the row, not a checked subset, through changeStatusLab.
     */
    private fun showLaboratoryDialog(position: Int) {
        val activity: Activity = mContext as Activity
        /*Get device dimensions*/
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_laboratory)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val etSignInNumber = dialog.findViewById(R.id.etSignInNumber) as EditText

        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerLaboratory = dialog.findViewById(R.id.spinnerLocality) as Spinner
        // An empty list triggers a fetch, and the spinner adapter is built right after, before any
        // reply.
        if (laboratoryList.isEmpty()) {
            getLaboratoryList(activity)
        }
        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText
        val d = Date()
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        etDrawDate.setText(date)
        /*Set Data */
        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, laboratoryList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLaboratory.setAdapter(adapter)


        etDrawDate!!.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate!!)
        }
        etDrawTime!!.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime!!)
        }

        btnCancel!!.setOnClickListener { dialog.dismiss() }

        btnUpdate!!.setOnClickListener aa@{
            val notes = etNotes!!.text.toString().trim()
            val signInNumber = etSignInNumber!!.text.toString()

            val drawLocality = spinnerLaboratory.getSelectedItem().toString()

            if (spinnerLaboratory.getSelectedItemPosition() == 0) {
                Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT).show()
                return@aa
            } else {
                // the laboratory id is the part before "::"
                val split: Array<String> = drawLocality.split("::").toTypedArray()
                val laboratoryId = split.get(0)

                var ids: String? = null
                val patientOrders = patientList.get(position).ordersArray
                val arr = JSONArray(patientOrders)
                val count: Int = arr.length()
                // Cleared first so that ids from an earlier laboratory dialog are not sent again.
                myOrderIdForLabList.clear()

                for (i in 0 until count) {
                    val jsonObject = arr.getJSONObject(i)
                    myOrderIdForLabList.add(jsonObject.getInt("orderid").toString())
                }
                // A list's toString gives the bracketed form, for example [11, 12], unlike the
                // comma form from getCheckedIds.
                ids = myOrderIdForLabList.toString()
                changeStatusLab(dialog, notes, signInNumber, laboratoryId, etDrawDate, etDrawTime, position, activity, ids)
            }
        }
        dialog.show()
    }

    /**
     * Posts the laboratory hand-over, with drop_date joined from the date and time fields.
     * orderids is taken from myOrderIdForLabList, which showLaboratoryDialog fills just before
     * this call. The reply goes to ChangeStatusLabListener with the dialog and position.
     */
    private fun changeStatusLab(dialog: Dialog, notes: String, signInNumber: String, laboratoryId: String, etDrawDate: EditText
                                , etDrawTime: EditText, position: Int, activity: Activity, ids: String) {

        val tech_id = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val latitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val longitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        val drawDate = "${etDrawDate.text} ${etDrawTime.text}"
        val builder = WebServiceHandler.createMultiPartBuilder(
                arrayOf("tech_id", "orderids", "patient_id", "laboratory_id", "drop_date", "signin_no", "notes", "latitude", "longitude"),
                arrayOf(tech_id, myOrderIdForLabList.toString(), patientList[position].patientID, laboratoryId, drawDate, signInNumber, notes, latitude, longitude))
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(ChangeStatusLabListener(activity, dialog, this,position))
        handler.postMultiPartWithStatus(AppConstants.URL_DELIVER_TO_LAB, builder, true)
    }

    /**
     * Posts the technician id to the laboratories endpoint; LaboratoryListListener receives the
     * reply along with this adapter.
     */
    private fun getLaboratoryList(activity: Activity) {
        val builder = WebServiceHandler.createBuilder(
                arrayOf("tech_id"),
                arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")))
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(LaboratoryListListener(activity, this))
        handler.post(AppConstants.URL_GET_LABORATORIES_LIST, builder, false)
    }

    /**
     * Counts patientList because the superclass list is never filled.
     */
    override fun getCount(): Int {
        return patientList.size
    }


    /**
     * Nothing happens per permission; the work is done in onPermissionGranted.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {
        // The print file for the selected patient is fetched first. Print asks through
        // PatientsActivity's helper; only a request of this adapter's own helper
        // (REQUEST_WRITE_STORAGE) goes on, and openFile decides between opening the file picker
        // and opening the camera picker.
        getFile(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
                patientList.get(selectedPos).clientID,
                patientList.get(selectedPos).patientID)
        if (requestCode != REQUEST_WRITE_STORAGE) return
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this)
            mContext.startActivity(Intent(mContext, FileSelectionActivity::class.java).putExtra("filter", "file"))
        } else {

            ImagePicker.picker = this
            mContext.startActivity(Intent(mContext, ImagePicker::class.java))
        }
    }

    /**
     * Both denial paths show the same alert on the activity.
     */
    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Asks the server for the patient's print file. The reply is parsed on the UI thread: status
     * OK downloads the file at link through Utils.downloadFile, while any other status or
     * unparseable JSON shows an alert.
     */
    private fun getFile(techID: String, clientID: String, patientID: String) {
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "client_id", "patient_id"), arrayOf(techID, clientID, patientID))
        val handler = WebServiceHandler(mContext)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {

                Log.e("ZPLFILE", response)
                (mContext as Activity).runOnUiThread {
                    try {
                        val jResponse = JSONObject(response)
                        if (jResponse.getString("status") == "OK") {
                            val url = jResponse.getString("link")
                            Utils.downloadFile(url, mContext as Activity, false)
                        } else {
                            MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                        }
                    } catch (e: JSONException) {
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                    }
                }
            }
        })
        handler.post(AppConstants.URL_GET_PATIENT_ZPL_FILE, builder, true)

    }

    /**
     * Only the first selected file is taken, and a null list leaves imgPath empty so nothing
     * changes. Each pick is appended, and the label lists every name one per line, so picking
     * /a/x.jpg and then /b/y.pdf shows x.jpg and y.pdf.
     */
    override fun onFilesSelected(resultFileList: ArrayList<File>?) {

        imgPath = resultFileList?.get(0)?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            myImagePathList.add(imgPath)
            // The name is the part after the last slash, or the whole path when there is no slash,
            // since lastIndexOf gives -1 and -1 + 1 is 0.
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            myImageList.add(fileName)
            if (myImageList.size > 0) {
                val sb = StringBuilder()
                for (s in myImageList) sb.append(s + "\n")
                txtFileName!!.setText(sb.toString())
                layoutSelected!!.visibility = View.VISIBLE
            } else {
                txtFileName!!.text = fileName
                layoutSelected!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Adds a captured image the same way as onFilesSelected, using only the path and ignoring the
     * bitmap; a null or empty path changes nothing.
     */
    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        if (!TextUtils.isEmpty(imagePath)) {
            this.imgPath = imagePath ?: ""
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            myImageList.add(fileName)
            myImagePathList.add(imgPath)
            if (myImageList.size > 0) {
                val sb = StringBuilder()
                for (s in myImageList) sb.append(s + "\n")
                txtFileName!!.setText(sb.toString())
                layoutSelected!!.visibility = View.VISIBLE
            } else {
                txtFileName!!.text = fileName
                layoutSelected!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appends a non-empty scan to myBarcodeList, keeps it as barCodeString and shows all scans of
     * the dialog one per line.
     */
    override fun onBarcodePicked(barCodeData: String?) {
        if (!TextUtils.isEmpty(barCodeData)) {
            this.barCodeString = barCodeData ?: ""
            myBarcodeList.add(barCodeData ?: "")
            if (myBarcodeList.size > 0) {
                val sb = StringBuilder()
                for (s in myBarcodeList) sb.append(s + "\n")
                txtBarCodeDetails!!.setText(sb.toString())
                layoutBarcode!!.visibility = View.VISIBLE
            } else {
                txtBarCodeDetails!!.text = barCodeData
                layoutBarcode!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The notes are those typed in the drop dialog. total is the chosen count from 0 to 100, sent
     * as totalpatients.
     */
    private fun batchCollect(dialog: Dialog, etDrawDate: EditText, etDrawTime: EditText, position: Int, activity: Activity, orderid: String, total: String,notes:String) {
        // drawdate joins the two fields as in changeStatus; the reply goes to BatchColectListener
        // with the dialog and position.
        val drawDate = "${etDrawDate.text} ${etDrawTime.text}"
        val tech_id = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val latitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val longitude = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")

        val builder = WebServiceHandler.createMultiPartBuilder(
                arrayOf("tech_id", "client_id", "latitude", "longitude", "order_id", "totalpatients", "drawdate", "notes"),
                arrayOf(tech_id, patientList.get(position).clientID, latitude, longitude, orderid, total, drawDate, notes))
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(BatchColectListener(activity, dialog, this,position))
        handler.postMultiPartWithStatus(AppConstants.URL_BATCH_DROP_COLLECTION, builder, true)

    }


    /**
     * Holds a row's child views, looked up once per inflated row. Each is nullable because
     * findViewById returns null for an id missing from the layout. getView uses ?. for most of
     * them and !! only for imgTimeDraw1 and layoutmissed.
     */
    class ViewHolder {
        internal var txtName1: TextView? = null
        internal var txtUrgency: TextView? = null
        internal var txtetime: TextView? = null
        internal var txtstate: TextView? = null
        internal var txtDate: TextView? = null
        internal var txtRoom: TextView? = null
        internal var txtStatus: TextView? = null
        internal var txtTime: TextView? = null
        internal var imgTimeDraw: ImageView? = null
        internal var imgTimeDraw1: ImageView? = null
        internal var imgmissed: ImageView? = null
        internal var imgWarning: ImageView? = null
        internal var txtCurrency: TextView? = null
        internal var notValidate: TextView? = null
        internal var txtTotalOrders: TextView? = null
        internal var layoutPrint: LinearLayout? = null
        internal var layoutCollect: LinearLayout? = null
        internal var layoutLaboratory: LinearLayout? = null
        internal var layoutdropcollection: LinearLayout? = null
        internal var layoutMessage: LinearLayout? = null
        internal var layoutReject: LinearLayout? = null
        internal var layoutmissed: LinearLayout? = null

    }

    /**
     * getView reassigns this helper on every bind; PatientsActivity releases it when destroyed.
     */
    companion object {
        /**
         * Shared by every PatientAdapter instance, so the most recent getView call decides which
         * activity the helper holds.
         */
        var permissionHelper: PermissionHelper? = null
    }
}
