/*
 * Records a sample collection for one order: it loads a client's patients and tube types, lets the
 * technician fill one row per patient, optionally creates new patients on the server, and submits
 * the draw as a multipart form with image attachments. onCreate reads the intent extras, seeds one
 * blank row and calls getPatient, whose reply fills patientsArrayList and tubeDataArrayList and
 * rebinds AddPatientAdapter through swapData. The adapter calls back into the activity to add a
 * patient, pick tubes or remove a row, and those callbacks edit mData or open dialogs. The submit
 * button runs submitCollection, which first opens a progress dialog with a counting thread; the
 * reply stops the count by setting the shared volatile status to 100 and closes that dialog.
 */
package com.zentenia.nicl.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.zentenia.nicl.R
import com.zentenia.nicl.adapter.AddPatientAdapter
import com.zentenia.nicl.adapter.TubeAdapter
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.application.MyApplication
import com.zentenia.nicl.helper.PatientModel
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.interfaces.IMyPatientHandler
import com.zentenia.nicl.model.AddPatientData
import com.zentenia.nicl.model.AttahmentModel
import com.zentenia.nicl.model.TubeData
import com.zentenia.nicl.model.TubeeModel
import com.zentenia.nicl.service.WebServiceHandler
import com.zentenia.nicl.service.WebServiceListener

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the adapter's callback target through IMyPatientHandler and as the listener for
 * TubeDialog.Clicks, so actions taken in a row or in the tube dialog come back here to open
 * dialogs or change mData.
 */
@Suppress("UNREACHABLE_CODE")
class PatientAddActivity : AppCompatActivity(), IMyPatientHandler, TubeDialog.Clicks {

    /**
     * Draw date field, prefilled in onCreate as yyyy-MM-dd and rewritten by calender(); on submit
     * its text is joined with etDrawTime into draw_date.
     */
    private lateinit var etDrawDate: EditText
    private lateinit var etDrawTime: EditText
    /**
     * Nullable but dereferenced with !! in every reply handler and row callback, so it must be
     * assigned in onCreate before any of them run.
     */
    var mAdapter: AddPatientAdapter? = null
    /**
     * Filled from intent extras in onCreate; because each value passes through a string template,
     * a missing extra becomes the text "null" rather than an empty string.
     */
    var clientId = ""
    var orderId = ""
    var patientName = ""
    private lateinit var txtOrder: TextView
    private lateinit var txtTitle: TextView
    /**
     * Set only by calender(), which replaces it on every call.
     */
    var datepicker: DatePickerDialog? = null
    /**
     * Written by the show_Datepicker listener; the month is stored 1-based.
     */
    private var mYear = 0
    private var mMonth = 0
    private var mDay = 0
    private lateinit var mTubeDrawnAdapter: TubeAdapter
    private lateinit var mListView: RecyclerView
    /**
     * Created by showDialog; the submitCollection reply dereferences both with !!, so showDialog
     * must run before any reply arrives.
     */
    var dialog: Dialog? = null
    var progressbars: ProgressBar? = null
    /** The counting thread's progress, read and written from two threads. */
    @Volatile
    var status = 0
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so its posts run on the main looper; the counting thread relies on this to reach the views.
     */
    val handler = Handler()
    /**
     * One PatientModel per on-screen row; it starts with a single blank row and is replaced by the
     * adapter's getData() result in removeRow. Each entry's pid, locality, tubesDrawn and image
     * feed the submitted form.
     */
    var mData = ArrayList<PatientModel>()
    lateinit var mRecyclerView: RecyclerView
    /**
     * The choices that the row widgets offer; getPatient and submitData append to them, and they
     * are handed to the adapter on every swapData call and to every new adapter.
     */
    val patientsArrayList = ArrayList<AddPatientData>()
    val tubeDataArrayList = ArrayList<TubeData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_add)
        etDrawDate = findViewById(R.id.etcymnder)
        etDrawTime = findViewById(R.id.ettime)
        txtOrder = findViewById(R.id.txtOrder)
        txtTitle = findViewById(R.id.txtTitle)

        clientId = "${intent.getStringExtra("clientId")}"
        orderId = "${intent.getStringExtra("orderId")}"
        patientName = "${intent.getStringExtra("patientName")}"

        txtTitle.text = patientName
        txtOrder.text = "Change the order status for #Order-$orderId"
        // The request is asynchronous, and its reply dereferences mAdapter, so the reply has to
        // run after the adapter is assigned further down in this method.
        getPatient()
        // Seeds the list with one blank row so the form shows an entry to fill before any row is
        // added.
        mData.add(PatientModel("", "", "", "", "", "", "", ""))
        mRecyclerView = findViewById(R.id.recyclerView)

        // Submitting goes through submitCollection, the multipart path that shows the progress
        // dialog.
        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            submitCollection(clientId)
        }
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            onBackPressed()
        }

        // reverseLayout is true, so rows are laid out from the bottom: index 0 sits lowest and
        // each row appended by btnAddRow appears at the top.
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        mAdapter = AddPatientAdapter(this, mData, patientsArrayList, tubeDataArrayList, this)
        mRecyclerView.adapter = mAdapter
        // Appends a blank PatientModel to mData and passes the same three lists back through
        // swapData so the new row is shown.
        findViewById<Button>(R.id.btnAddRow).setOnClickListener {
            val size = mData.size
            Log.e("size", "" + size)
            mData.add(PatientModel("", "", "", "", "", "", "", ""))
            mAdapter!!.swapData(mData, patientsArrayList, tubeDataArrayList, findViewById(R.id.recyclerView))
        }


        // Builds the default draw time. Hour and minute go through hh:mm so the minutes are
        // zero-padded, then AM or PM is appended with no space, so 9:05 in the morning shows as
        // 09:05AM.
        val c = Calendar.getInstance()
        val hous = c.get(Calendar.HOUR_OF_DAY)
        val minuts = c.get(Calendar.MINUTE)
        val am_pm = if (hous < 12) {
            "AM"
        } else {
            "PM"
        }

        val tims = "$hous" + ":" + "$minuts"
        try {
            val sdf = SimpleDateFormat("hh:mm")
            val dateObj = sdf.parse(tims)
            val formatTwelve = sdf.format(dateObj)
            etDrawTime.setText(formatTwelve + am_pm)
            // The date defaults to today in yyyy-MM-dd; because it sits in the same try block, a
            // parse failure on the time leaves the date field empty as well.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val cal = Calendar.getInstance()
            println(dateFormat.format(cal.time))
            etDrawDate.setText(dateFormat.format(cal.time))
        } catch (e1: ParseException) {
            e1.printStackTrace()
        }

        // The pickers overwrite these fields. The time picker writes hh:mm a, with a space before
        // AM or PM, unlike the default set above.
        etDrawTime.setOnClickListener {
            showCustomTimePicker(etDrawTime)
        }
        etDrawDate.setOnClickListener {
            calender(etDrawDate)
        }
    }

    /**
     * Loads the client's patients and tube types. The reply must carry status OK and a non-empty
     * patientdatadetails object holding testtubedata and patientdata arrays. A missing key raises
     * JSONException, which is only logged. Entries are appended without clearing the lists, so a
     * second call would list each patient twice.
     */
    private fun getPatient() {
        val WebServiceBuilder = WebServiceHandler.createBuilder(
            arrayOf("client_id"),
            arrayOf(clientId)
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // The reply holds patients' names and birth dates: only its size is logged.
                Log.e("Clients", "${response.length} chars")
                // Parsing and list updates happen on the UI thread because the same lists back the
                // adapter that is being drawn.
                runOnUiThread(Runnable {
                    try {
                        val resobj = JSONObject(response)
                        // Any status other than OK leaves both lists unchanged and shows the user
                        // nothing.
                        if (resobj.getString("status") == "OK") {
                            val patientDataDetails = resobj.getJSONObject("patientdatadetails")
                            // length() counts the object's keys, so an empty {} skips all parsing.
                            if (patientDataDetails.length() > 0) {
                                val tubeArray = patientDataDetails.getJSONArray("testtubedata")
                                for (j in 0 until tubeArray.length()) {
                                    val testTubeData = tubeArray.getJSONObject(j)
                                    val tubeModel = TubeData()
                                    tubeModel.tubeName = testTubeData.getString("tube_name")
                                    // getInt needs a numeric testtube_id; a non-numeric value
                                    // throws and ends this reply's parsing before any patient is
                                    // read.
                                    tubeModel.tubeId = testTubeData.getInt("testtube_id")
                                    tubeDataArrayList.add(tubeModel)
                                }
                                val patientArray = patientDataDetails.getJSONArray("patientdata")
                                for (i in 0 until patientArray.length()) {
                                    val patientObject = patientArray.getJSONObject(i)
                                    val patient = AddPatientData()
                                    patient.patient_id = patientObject.getString("patient_id")
                                    patient.patient_name = patientObject.getString("patient_name")
                                    patient.patient_dob = patientObject.getString("patient_dob")
                                    // Each patient is tagged with this screen's clientId.
                                    patient.clientId = clientId
                                    patientsArrayList.add(patient)
                                }
                                Log.e(
                                    "TubeListSize",
                                    " Size " + tubeDataArrayList.size + " : " + tubeDataArrayList
                                )
                                // Rebinds once, after both lists are filled, and keeps the rows
                                // already in mData.
                                mAdapter!!.swapData(
                                    mData,
                                    patientsArrayList,
                                    tubeDataArrayList,
                                    mRecyclerView
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        Log.e("error", "" + e.printStackTrace())
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_PATIENTS_DATA, WebServiceBuilder, true)

    }

    /**
     * Required by IMyPatientHandler; the activity takes no action when a patient is selected.
     */
    override fun selectPatientName(data: ArrayList<AddPatientData>) {

    }


    /**
     * Opens TubeDialog over the activity's whole tube list; this activity's onTubesChosen
     * implements the TubeDialog.Clicks callback.
     */
    override fun selectTubeName(
        data: ArrayList<TubeData>,
        holder: AddPatientAdapter.AddPatientAdapterViewHolder
    ) {
        val fm = supportFragmentManager
        // The list is handed to TubeDialog through setList before the fragment is shown, so the new
        // dialog sees the current tube list.
        TubeDialog.setList(tubeDataArrayList)
        TubeDialog().show(fm, "TubeDialog_tag")
    }


    /**
     * Shows the tube list in an alert built from recycler_layout. It reassigns the lateinit
     * mListView and mTubeDrawnAdapter fields, which only this method and showDialogTubeDraw set.
     */
    fun showTubeListDialog() {
        val alert = AlertDialog.Builder(this)
        alert.setMessage("Are you sure you want to Logout?")
        val layoutInflater = layoutInflater
        val customLayout = layoutInflater.inflate(R.layout.recycler_layout, null)
        alert.setView(customLayout)
        mListView = customLayout.findViewById<RecyclerView>(R.id.listview)

        mTubeDrawnAdapter = TubeAdapter(this, tubeDataArrayList)
        val ll = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mListView.layoutManager = ll
        mListView.adapter = mTubeDrawnAdapter


        val dialog = alert.create()
        dialog.show()
    }

    /**
     * Shows the tube types in a RecyclerView inside an AlertDialog with custom cancel and DONE
     * handlers.
     */
    private fun showDialogTubeDraw(holder: AddPatientAdapter.AddPatientAdapterViewHolder) {
        val selectedList: MutableList<Any> = ArrayList()
        val builderSingle =
            AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.recycler_layout, null)
        mListView = dialogView.findViewById<RecyclerView>(R.id.listview)

        val dialog = builderSingle.create()
        dialog.setView(dialogView)
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets views inside the dialog take
        // focus and bring up the soft keyboard.
        dialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        mTubeDrawnAdapter = TubeAdapter(this, tubeDataArrayList)
        val ll = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mListView.layoutManager = ll
        mListView.adapter = mTubeDrawnAdapter

        dialog.setTitle("Choose Tube Draw")
        builderSingle.setNegativeButton(
            "cancel"
        ) { dialog, which -> dialog.dismiss() }
        builderSingle.setPositiveButton(
            "DONE"
        ) { dialog, which ->
            val strName = ArrayList<Any>()
            for (i12 in selectedList.toTypedArray().indices) {
            }
            Toast.makeText(
                applicationContext,
                "Items selected are: " + Arrays.toString(strName.toTypedArray()), Toast.LENGTH_SHORT
            )
                .show()
        }
        dialog.show()
        // Sized after show(); 600 and 1200 are raw pixels, so the dialog's apparent size changes
        // with screen density.
        dialog.window!!.setLayout(600, 1200)
    }

    /**
     * Adapter callback for a row's add-patient action; the holder is passed on so the server reply
     * can fill that row's fields.
     */
    override fun addNewPatient(
        data: ArrayList<AddPatientData>,
        holder: AddPatientAdapter.AddPatientAdapterViewHolder
    ) {
        showAddPatientDialog(holder)
    }

    /**
     * Takes the adapter's current rows, removes the one at position and installs a new adapter
     * rather than swapping data. A position outside 0 until size throws IndexOutOfBoundsException.
     */
    override fun removeRow(position: Int) {
        mData = mAdapter!!.getData();
        mData.removeAt(position)
        mAdapter = AddPatientAdapter(this, mData, patientsArrayList, tubeDataArrayList, this)
        mRecyclerView.adapter = mAdapter


    }

    /**
     * Builds the new-patient form as a dialog with no title, centred, over a transparent window
     * background so that only the layout's own shape shows.
     */
    private fun showAddPatientDialog(holder: AddPatientAdapter.AddPatientAdapterViewHolder) {
        val activity = this
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.add_patient_pop_row)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        // Subtracting 80 leaves a 40-pixel margin on each side; on a 1080-pixel-wide screen the
        // dialog is 1000 pixels wide.
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val etFirstName = dialog.findViewById<EditText>(R.id.etFirstName)
        val etMiddleName = dialog.findViewById<EditText>(R.id.etMiddleName)
        val etLastName = dialog.findViewById<EditText>(R.id.etLastName)
        val etDob = dialog.findViewById<EditText>(R.id.etPatientDob)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val rg1 = dialog.findViewById<RadioGroup>(R.id.radioGroup1)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        val spinner = dialog.findViewById<Spinner>(R.id.spinnerLocality)



        // The date of birth comes from the custom day, month and year dialog, which writes
        // month/day/year text into etDob.
        etDob.setOnClickListener {
            showDateOfBirthDialog(etDob)
        }
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnUpdate.setOnClickListener {
            val stFirstName = etFirstName.text.toString().trim()
            val stPatientDob = etDob.text.toString().trim()
            // Gender is mapped from the checked button's label: Male gives 1, Female 2, Other 3,
            // and any other label -1. A button must be checked, because with none
            // checkedRadioButtonId is -1 and the lookup finds no view.
            val selectedId = rg1.checkedRadioButtonId
            val rButton = dialog.findViewById<RadioButton>(selectedId)
            var gender = -1
            if (rButton.text.toString() == "Male") {
                gender = 1
            }
            if (rButton.text.toString() == "Female") {
                gender = 2
            }
            if (rButton.text.toString() == "Other") {
                gender = 3
            }

            // Only the first name and date of birth are required. An error shows on the field and
            // the dialog stays open. Middle and last names may be empty and are sent as empty
            // strings.
            if (TextUtils.isEmpty(stFirstName)) {
                etFirstName.error = "Enter Patient Name"
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(stPatientDob)) {
                etDob.error = "Select Date of Birth"
                return@setOnClickListener
            }

            val stMiddleName = etMiddleName.text.toString().trim()
            val stThirdName = etLastName.text.toString().trim()
            // The dialog is passed along so the reply can close it; nothing is added to the local
            // lists until the server answers.
            submitData(
                holder,
                activity,
                dialog,
                stFirstName,
                stMiddleName,
                stThirdName,
                stPatientDob,
                gender
            )

        }
        dialog.show()
    }

    /**
     * Posts the new patient under clientId, with gender sent as text such as "2". Here
     * patientdatadetails is read as an array, whereas getPatient expects an object. For each
     * returned patient the entry is appended to patientsArrayList, the tapped row's fields are
     * filled and the adapter is rebound. A non-OK status or malformed JSON shows the same error
     * alert.
     */
    private fun submitData(
        holder: AddPatientAdapter.AddPatientAdapterViewHolder,
        activity: Activity,
        dialog: Dialog,
        stFirstName: String,
        stMiddleName: String,
        stThirdName: String,
        stPatientDob: String,
        gender: Int
    ) {

        val WebServiceBuilder = WebServiceHandler.createBuilder(
            arrayOf(
                "client_id",
                "patient_first_name",
                "patient_middle_name",
                "patient_last_name",
                "patient_dob",
                "patient_gender"
            ),
            arrayOf<String>(
                clientId, stFirstName, stMiddleName, stThirdName, stPatientDob, "" + gender
            )
        )
        val webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", "${response.length} chars")
                activity.runOnUiThread(Runnable {
                    // Closed before parsing, so the form goes away whatever the reply holds.
                    dialog.dismiss()
                    try {
                        val resobj = JSONObject(response)
                        if (resobj.getString("status") == "OK") {
                            dialog.dismiss()
                            val patientArray = resobj.getJSONArray("patientdatadetails")
                            for (i in 0 until patientArray.length()) {
                                val patientObject = patientArray.getJSONObject(i)
                                val patient = AddPatientData()
                                patient.patient_id = patientObject.getString("patient_id")
                                patient.patient_name = patientObject.getString("patient_name")
                                patient.patient_dob = patientObject.getString("patient_dob")
                                patient.clientId = clientId
                                patientsArrayList.add(patient)
                                // If the reply holds several patients, each one overwrites the
                                // same holder, so the row ends up showing the last.
                                holder.patientDob.setText(patientObject.getString("patient_dob"))
                                holder.etPatientId.setText(patientObject.getString("patient_id"))
                                // The name goes last: its watcher stores the row's id and dob.
                                holder.patientName.setText(patientObject.getString("patient_name"))
                                // Rebinds inside the loop, once for each returned patient.
                                mAdapter!!.swapData(
                                    mData,
                                    patientsArrayList,
                                    tubeDataArrayList,
                                    mRecyclerView
                                )
                            }
                        } else {
                            MyApplication.errorAlert(
                                activity,
                                "Couldn't add Patient",
                                "Added Patient Status"
                            )
                        }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                        MyApplication.errorAlert(activity, "Couldn't add Patient", "Added Patient Status")
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_ADD_PATIENT_DATA, WebServiceBuilder, true)


    }


    /**
     * Shows a date picker that starts at today and writes the choice as MM/dd/yyyy. It also stores
     * the year, the 1-based month and the day in mYear, mMonth and mDay.
     */
    private fun show_Datepicker(etDrawDate: EditText) {
        val c = Calendar.getInstance()
        val currentYear = c[Calendar.YEAR]
        val currentMonth = c[Calendar.MONTH]
        val currentDay = c[Calendar.DAY_OF_MONTH]

        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                mMonth = monthOfYear + 1
                mYear = year
                mDay = dayOfMonth

                var yy = mYear.toString()
                var mm = mMonth.toString()
                var dd = mDay.toString()
                if (mMonth.toString().length == 1) {
                    mm = "0$mMonth"
                }
                if (mDay.toString().length == 1) {
                    dd = "0$mDay"
                }
                etDrawDate.setText("$mm/$dd/$yy")
            },
            currentYear,
            currentMonth,
            currentDay
        )
        datePickerDialog.show()

    }

    /**
     * Collects the date of birth from three typed fields instead of a picker. Day and month are
     * padded to two digits and written back into their fields, the year is used as typed, and an
     * empty field leaves its slot empty. For example, day 7, month 3 and year YYYY give 03/07/YYYY
     * in etDob.
     */
    private fun showDateOfBirthDialog(etDob: EditText) {

        val activity = this
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.datepickers)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val etdate = dialog.findViewById<EditText>(R.id.etdate)
        val etmonth = dialog.findViewById<EditText>(R.id.etmonth)
        val etyear = dialog.findViewById<EditText>(R.id.etyear)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnSubmit);



        btnUpdate.setOnClickListener {
            var aas: String = ""
            if (etdate.text.toString() != "") {
                // toInt() throws NumberFormatException for text that is not an integer, so input
                // that is not digits stops the click before any field changes.
                var mYear: Int = etdate.text.toString().toInt()
                if (etdate.text.toString().length == 1) {
                    aas = "0" + etdate.text;
                } else {
                    aas = etdate.text.toString()
                }

                etdate.setText(aas)
            }

            if (etmonth.text.toString() != "") {
                var mYear = etmonth.text.toString().toInt()
                if (etmonth.text.toString().length == 1) {
                    aas = "0" + etmonth.text;
                } else {
                    aas = etmonth.text.toString()
                }

                etmonth.setText(aas)
            }

            // Month comes first, then day, then year, which matches the order show_Datepicker
            // uses.
            val finalDate = "${etmonth.text}/${etdate.text}/${etyear.text}"
            etDob.setText(finalDate);
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * Opens a spinner-style date picker that starts at today. It writes year-month-day with a
     * 1-based month and no padding, so month 3 and day 7 give YYYY-3-7, unlike the padded
     * yyyy-MM-dd default set in onCreate.
     */
    fun calender(editText: EditText) {
        val cldr = Calendar.getInstance()
        val day = cldr[Calendar.DAY_OF_MONTH]
        val month = cldr[Calendar.MONTH]
        val year = cldr[Calendar.YEAR]
        // date picker dialog
        datepicker = DatePickerDialog(
            this, R.style.MySpinnerDatePickerStyle,
            { view, selectedYear, monthOfYear, dayOfMonth ->
                val aa = monthOfYear + 1
                editText.setText("$selectedYear-$aa-$dayOfMonth")
            }, year, month, day
        )
        // Asks the picker to show its spinner wheels, matching the spinner style passed to the
        // dialog.
        datepicker!!.getDatePicker().setSpinnersShown(true)
        datepicker!!.show()

    }

    /**
     * Shows a 24-hour time picker that starts at the current time and writes the choice as hh:mm
     * a, so 14:05 becomes 02:05 PM.
     */
    fun showCustomTimePicker(etttimew: EditText) { // Used to get the current date/time
        val myCalender = Calendar.getInstance()
        val hour = myCalender[Calendar.HOUR_OF_DAY]
        val minute = myCalender[Calendar.MINUTE]
        val second = myCalender[Calendar.SECOND]

        // Time Picker Dialog Listener
        val myTimeListener =
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                if (view.isShown) {
                    myCalender[Calendar.HOUR_OF_DAY] = hourOfDay
                    myCalender[Calendar.MINUTE] = minute
                    // vv is not zero-padded (14:05 arrives as 14:5). Parsing with HH:mm accepts
                    // that, and formatting restores the padding.
                    val vv = "$hourOfDay:$minute"
                    try {
                        val _24HourSDF = SimpleDateFormat("HH:mm")
                        val _12HourSDF = SimpleDateFormat("hh:mm a")
                        val _24HourDt = _24HourSDF.parse(vv)
                        System.out.println(_24HourDt)
                        System.out.println(_12HourSDF.format(_24HourDt))
                        etttimew.setText(_12HourSDF.format(_24HourDt))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        // Custom Time Picker Dialog
        val timePickerDialog = TimePickerDialog(
            this,
            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, myTimeListener, hour, minute, true
        )

        // Custom Title of the time picker dialog
        timePickerDialog.setTitle("Choose hour:")

        // Change color of background
        timePickerDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        timePickerDialog.show()
    }

    /**
     * Builds the collection as plain form fields and posts them to the same URL as
     * submitCollection. The attachment field is the JSON of an empty list, "[]", and draw_date is
     * the date followed directly by the time with no separator.
     */
    private fun submitCollectionForm(clientId: String) {
        var pids = ""
        var allLocalities = ""
        var allAttachments = ""
        var allTubesDrawn = ""
        val s = etDrawDate.text.toString()
        val drawDate = s + etDrawTime.text
        // Every row adds its value after a leading comma, and substring(1) later drops the first
        // comma. Two rows with pid 5 and 9 and localities A and B give patient_ids 5,9 and
        // draw_locality 5_A,9_B.
        for (i in mData) {
            val tubesDrawn = i.tubesDrawn
            allTubesDrawn = allTubesDrawn + "," + tubesDrawn
            pids = pids + "," + i.pid
            val locality = i.pid + "_" + i.locality
            val attachment = i.pid + "_" + i.image
            allLocalities = allLocalities + "," + locality
            allAttachments = allAttachments + "," + attachment
        }
        // Same leading-comma scheme as submitCollection, and the same need for at least one row
        // before substring(1).
        allAttachments.substring(1)
        val imglist = ArrayList<Any>()
        val gson = Gson()
        val liststr = gson.toJson(imglist)
        val Parameters: Array<String?> = arrayOf(
            "tech_id",
            "client_id",
            "patient_ids",
            "orderids",
            "draw_date",
            "draw_locality",
            "tube_drawn",
            "attachment",
            "latitude",
            "longitude"
        )
        // Values pair with Parameters by position, so adding a field means adding to both arrays
        // at the same index.
        val Values: Array<String?> = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            clientId,
            pids.substring(1),
            orderId,
            drawDate,
            allLocalities.substring(1),
            allTubesDrawn.substring(1),
            liststr,
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, ""),
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        )
        val WebServiceBuilder = WebServiceHandler.createBuilder(Parameters, Values)
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Accept Client", response)
                // On OK the server's message is shown, and accepting it leaves the screen through
                // onBackPressed; otherwise the message is shown as an error. A malformed reply is
                // only logged.
                runOnUiThread(Runnable {
                    try {
                        val resobj = JSONObject(response)
                        if (resobj.getString("status") == "OK") {
                            mAdapter!!.notifyDataSetChanged()
                            val message = resobj.getString("message")
                            MyApplication.singleActionWarningAlert(this@PatientAddActivity,
                                message,
                                "Orders",
                                "Ok",
                                R.drawable.ic_circle_success,
                                R.color.fancyColorSuccess,
                                MyApplication.OnAlertAccepted {
                                    onBackPressed()
                                })
                        } else {
                            val message = resobj.getString("message")
                            MyApplication.errorAlert(this@PatientAddActivity, message, "Orders")
                        }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_COLLECT_NEW_PATIENTS_DATA, WebServiceBuilder, true)
    }

    /**
     * Submits every row as one multipart form: the text fields are built as in
     * submitCollectionForm, plus one attachment[] file part for each row that has an image. The
     * progress dialog opens first, and every path through the reply sets status to 100 and
     * dismisses it.
     */
    private fun submitCollection(clientId: String) {
        showDialog(this, "Please Wait...");
        var pids = ""
        var allLocalities = ""
        var allAttachments = ""
        var allTubesDrawn = ""
        var attachment = ""
        // The draw date and time are joined with a space, as every other draw date the app sends.
        val drawDate = etDrawDate.text.toString() + " " + etDrawTime.text

        val imglist = ArrayList<AttahmentModel>()

        // Rows with an empty image path get no attachment part but still count in patient_ids,
        // draw_locality and tube_drawn.
        for (i in mData) {
            val tubesDrawn = i.tubesDrawn
            allTubesDrawn = allTubesDrawn + "," + tubesDrawn
            pids = pids + "," + i.pid
            val pid = i.pid
            val locality = i.pid + "_" + i.locality
            attachment = i.image
            allLocalities = allLocalities + "," + locality
            allAttachments = allAttachments + "," + attachment
            if (i.image != "") {
                imglist.add(AttahmentModel(i.image, pid))
            }
        }
        allAttachments.substring(1)

        val gson = Gson()
        gson.toJson(imglist)

        // building param
        val Parameters: Array<String?> = arrayOf(
            "tech_id",
            "client_id",
            "patient_ids",
            "orderids",
            "draw_date",
            "draw_locality",
            "tube_drawn",
            "latitude",
            "longitude"
        )
        // Values pair with Parameters by index. With no rows, substring(1) on an empty string
        // throws StringIndexOutOfBoundsException before anything is sent.
        val Values: Array<String?> = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            clientId,
            pids.substring(1),
            orderId,
            drawDate,
            allLocalities.substring(1),
            allTubesDrawn.substring(1),
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, ""),
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        )
        val builder = WebServiceHandler.createMultiPartBuilder(
            Parameters,
            Values
        )
        // FORM sends the body as multipart/form-data, the encoding a file upload needs.
        builder.setType(MultipartBody.FORM)
        // Each file part is named attachment[] and gets the file name pid_basename, so pid 12 with
        // the image /x/photo.jpg is sent as 12_photo.jpg. The MIME type is the second element that
        // getFileNameAndType returns for the pid_path string.
        for (i in imglist.indices) {
            val mimetype = WebServiceHandler.getFileNameAndType(
                imglist.get(i).pid + "_" + imglist.get(i).img
            )[1]
            builder.addFormDataPart(
                "attachment[]",
                imglist.get(i).pid + "_" + imglist.get(i).img.substring(imglist.get(i).img.lastIndexOf("/") + 1),
                RequestBody.create(
                    MediaType.parse(mimetype),
                    File(imglist.get(i).img)
                )
            )
        }

        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AddMSG", response)
                runOnUiThread(Runnable {
                    try {
                        val resobj = JSONObject(response)
                        if (resobj.getString("status") == "OK") {
                            // Setting 100 fills the bar and ends the counting thread's loop at
                            // once; the progress dialog closes before the success alert shows.
                            status = 100
                            progressbars!!.setProgress(status)
                            dialog!!.dismiss()
                            mAdapter!!.notifyDataSetChanged()
                            val message = resobj.getString("message")
                            MyApplication.singleActionWarningAlert(this@PatientAddActivity,
                                message,
                                "Orders",
                                "Ok",
                                R.drawable.ic_circle_success,
                                R.color.fancyColorSuccess,
                                MyApplication.OnAlertAccepted {
                                    onBackPressed()
                                })
                        } else {
                            // A refusal also ends the counting and closes the progress dialog.
                            status = 100
                            dialog!!.dismiss()
                            val message = resobj.getString("message")
                            MyApplication.errorAlert(this@PatientAddActivity, message, "Orders")
                        }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                        status = 100
                        dialog!!.dismiss()
                        MyApplication.errorAlert(this@PatientAddActivity, "Couldn't save the collection", "Orders")
                    }
                })
            }
        })
        // Sent with postMultiPart, so the multipart builder carries both the text fields and the
        // files.
        webServiceHandler.postMultiPart(AppConstants.URL_COLLECT_NEW_PATIENTS_DATA, builder)
    }

    /**
     * TubeDialog.Clicks callback; it only shows the chosen list in a long toast and leaves mData
     * unchanged.
     */
    override fun onTubesChosen(list: ArrayList<TubeeModel>, text: TextView, position: Int?) {
        Toast.makeText(this, "dd" + list, Toast.LENGTH_LONG).show();

    }

    /**
     * Opens a cancelable progress dialog and starts a background thread that counts status up to
     * 100. Each call replaces the dialog and progressbars fields, so the reply code refers to the
     * latest dialog. Because the dialog is cancelable, back closes it while the thread keeps
     * counting.
     */
    fun showDialog(activity: Activity?, msg: String?) {
        dialog = Dialog(activity!!)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog)
        progressbars = dialog!!.findViewById<View>(R.id.progress_horizontal) as ProgressBar
        val text2 = dialog!!.findViewById<TextView>(R.id.value123)
        // this code is responsible for update the progress in horizontal progress bar; each
        // submission counts from 0 again
        status = 0
        object : Thread() {
            override fun run() {
                // Counts 1 per 200 ms, so the bar reaches 100 after about 100 × 200 ms = 20 s
                // unless a reply (success, refusal or a malformed one) sets status to 100 first.
                // Views are touched only through handler.post, never from this thread.
                while (status < 100) {
                    status++
                    try {
                        sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // Each posted Runnable reads status when it runs, so the bar and the label may
                    // show a later value than the one just counted.
                    handler.post(Runnable {
                        progressbars!!.setProgress(status)
                        text2.setText("$status%")
                    })
                }
            }
        }.start()
        dialog!!.show()
        // The width is set after show() so the dialog spans the full screen width.
        dialog!!.getWindow()!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
