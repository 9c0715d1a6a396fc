/*
 * Drives the add-patient collection form through Robolectric, opening it the way a user does: a
 * Collect tap on the second row of the patients list, then building the activity from the intent
 * that tap started. Tests work the RecyclerView rows, dialogs and pickers, then check the row
 * models in mData and the form fields and file parts the test server recorded. The helpers build
 * on each other: holder scrolls a row into place and returns its view holder, and pickPatient and
 * chooseTubes use it to open that row's patient list or tube dialog. Helpers whose clicks lead to
 * further work end with settle() before the test reads any result. Each test starts from a fresh
 * form and shares no state with the others.
 */
package com.zentenia.nicl

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.activity.PatientAddActivity
import com.zentenia.nicl.activity.TubeDialog
import com.zentenia.nicl.adapter.AddPatientAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class PatientAddTest : AppTest() {

    /** The form for Carl Young's batch order (1003), opened from his Collect. */
    private fun openForm(): PatientAddActivity {
        val patients = openPatients()
        val list = patients.findViewById<android.widget.ListView>(R.id.listPatients)
        // getView with a null convertView inflates a new row, so the Collect click listener the
        // adapter attaches is present; position 1 is the second patient of the list.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.layoutCollect).performClick()
        // The intent the tap started is replayed into a new activity, and setup() takes it through
        // create, start and resume.
        val activity = Robolectric.buildActivity(PatientAddActivity::class.java, shadowOf(patients).nextStartedActivity).setup().get()
        // The patients and tubes are not there yet when setup returns, so the test waits for the
        // tube list to fill; asserting earlier would see empty lists.
        waitFor("patients and tubes") { activity.tubeDataArrayList.isNotEmpty() }
        settle()
        return activity
    }

    /**
     * Scrolling comes first because RecyclerView keeps view holders only for attached rows; for a
     * row off screen findViewHolderForAdapterPosition returns null and the cast throws.
     */
    private fun holder(activity: PatientAddActivity, position: Int): AddPatientAdapter.AddPatientAdapterViewHolder {
        activity.mRecyclerView.scrollToPosition(position)
        // Idling the main looper for 50 ms lets the scroll and the layout pass run, so the holder
        // exists before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        return activity.mRecyclerView.findViewHolderForAdapterPosition(position) as AddPatientAdapter.AddPatientAdapterViewHolder
    }

    /**
     * which indexes the patient dialog's list in load order: 0, 1, 2 and 3 give ids 11, 12, 13 and
     * 14 in the tests below.
     */
    private fun pickPatient(activity: PatientAddActivity, row: Int, which: Int) {
        holder(activity, row).patientName.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The listener gets no view here, only the position and id, both set to which.
        dialog.listView.performItemClick(null, which, which.toLong())
        settle()
    }

    /**
     * Quantities are matched to tube rows by index, so index 0 is the first tube loaded; an empty
     * string leaves that tube without a quantity.
     */
    private fun chooseTubes(activity: PatientAddActivity, row: Int, quantities: List<String>) {
        holder(activity, row).spinnerDraw.performClick()
        settle()
        // The tube picker is a DialogFragment, found by its tag, and its dialog is the AlertDialog
        // whose list and buttons are used.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("TubeDialog_tag") as TubeDialog).dialog as AlertDialog
        val tubes = dialog.findViewById<RecyclerView>(R.id.listview)!!
        // The !! needs every tube row to be laid out in the dialog's list, which holds the three
        // tubes loaded for this client.
        quantities.forEachIndexed { i, qty -> tubes.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<EditText>(R.id.etQty).setText(qty) }
        // The positive button confirms the quantities and writes them back to the row that opened
        // the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun formLoadsTheClientsPatientsAndTubes() {
        val activity = openForm()
        // Tubes keep the order in which they were loaded; chooseTubes relies on this order.
        assertEquals(listOf("Red Top", "Lavender Top", "Blue Top"), activity.tubeDataArrayList.map { it.tubeName })
        assertEquals(listOf("11", "12", "13", "14", "15", "16"), activity.patientsArrayList.map { it.patient_id })
        // The title shows the name of the patient whose Collect was tapped.
        assertEquals("Carl Young", activity.findViewById<TextView>(R.id.txtTitle).text)
    }

    @Test
    fun rowsAreAddedRemovedAndFilledFromAnExistingPatient() {
        val activity = openForm()
        // The form opens with two rows: removing the first leaves one, and Add Row brings it back
        // to two.
        holder(activity, 0).removeButton.performClick()
        assertEquals(1, activity.mAdapter!!.itemCount)
        activity.findViewById<View>(R.id.btnAddRow).performClick()
        assertEquals(2, activity.mAdapter!!.itemCount)
        pickPatient(activity, 1, 2)
        assertEquals("Alice Brown", holder(activity, 1).patientName.text.toString())
        assertEquals("13", activity.mData[1].pid)
        // Removing row 0 moves the filled row up to position 0, and mData follows the adapter
        // order, so only id 13 remains.
        holder(activity, 0).removeButton.performClick()
        assertEquals(listOf("13"), activity.mData.map { it.pid })
        // Four rows, more than fit the screen: each row's model takes only its own patient.
        for ((row, which) in listOf(1 to 0, 2 to 1, 3 to 3)) {
            // Each pass appends a row at index row and fills it with patient which: 0, 1 and 3
            // give ids 11, 12 and 14, the order asserted next.
            activity.findViewById<View>(R.id.btnAddRow).performClick()
            pickPatient(activity, row, which)
        }
        assertEquals(listOf("13", "11", "12", "14"), activity.mData.map { it.pid })
        assertEquals(listOf("Alice Brown", "Mia Stone", "Carl Young", "Zack Hill"), activity.mData.map { it.name })
        // The picked patient's id is copied into the row's id field as well as into the model.
        assertEquals("13", holder(activity, 0).etPatientId.text.toString())
        // An id or birth date corrected after the pick is kept.
        holder(activity, 0).etPatientId.setText("15")
        holder(activity, 0).patientDob.setText("1957-09-29")
        // Text typed into the row's fields reaches mData straight away, with no separate save
        // step.
        assertEquals("15", activity.mData[0].pid)
        assertEquals("1957-09-29", activity.mData[0].dob)
        // Blank rows below them show none of the filled rows' fields when scrolled to.
        repeat(12) { activity.findViewById<View>(R.id.btnAddRow).performClick() }
        for (row in 4 until 16) {
            val blank = holder(activity, row)
            // The four texts are joined so that one assertion covers them all; stale text left in
            // a reused holder makes the string non-empty.
            assertEquals("", "${blank.patientName.text}${blank.etPatientId.text}${blank.patientDob.text}${blank.spinnerDraw.text}")
        }
    }

    @Test
    fun newPatientNeedsFirstNameAndBirthDate() {
        val activity = openForm()
        // The row's add-patient button opens a dialog; dialogWith finds it by a view it contains.
        holder(activity, 0).addPatientButton.performClick()
        val dialog = dialogWith(R.id.etFirstName)
        val first = dialog.findViewById<EditText>(R.id.etFirstName)
        val dob = dialog.findViewById<EditText>(R.id.etPatientDob)
        // With both fields empty only the first-name error is set; the birth-date error appears on
        // the next try, once a name is given.
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("Enter Patient Name", first.error)
        first.setText("Nina")
        dialog.findViewById<EditText>(R.id.etLastName).setText("Ray")
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("Select Date of Birth", dob.error)
        // Tapping the birth-date field opens a day, month and year dialog rather than a platform
        // picker.
        dob.performClick()
        val picker = dialogWith(R.id.etyear)
        picker.findViewById<EditText>(R.id.etdate).setText("5")
        picker.findViewById<EditText>(R.id.etmonth).setText("3")
        picker.findViewById<EditText>(R.id.etyear).setText("1950")
        picker.findViewById<View>(R.id.btnSubmit).performClick()
        // Day 5, month 3 and year 1950 are written month first and zero-padded as "03/05/1950".
        assertEquals("03/05/1950", dob.text.toString())
        dialog.findViewById<RadioButton>(R.id.radioFemale).isChecked = true
        // Nothing has been posted yet, since both earlier taps were refused before any request.
        assertNull(server.lastForm("addpatientdata"))
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        // Checking the female option is sent as patient_gender "2".
        assertEquals("2", server.lastForm("addpatientdata")["patient_gender"])
        assertEquals("Nina Ray", holder(activity, 0).patientName.text.toString())
        assertEquals("Nina Ray", activity.patientsArrayList.last().patient_name)
        // The new patient is appended to patientsArrayList, and row 0 takes its id, name and the
        // birth date typed in the dialog.
        assertEquals(activity.patientsArrayList.last().patient_id, activity.mData[0].pid)
        assertEquals("03/05/1950", activity.mData[0].dob)
    }

    @Test
    fun tubesDrawnGoToTheRowsOwnPatient() {
        val activity = openForm()
        activity.findViewById<View>(R.id.btnAddRow).performClick()
        // Rows 0 and 1 get patients 11 and 14, so a tube entry carrying the wrong row's patient
        // would show up as 14.
        pickPatient(activity, 0, 0)
        pickPatient(activity, 1, 3)
        chooseTubes(activity, 0, listOf("2", "", "1"))
        // The row shows each tube with a quantity as name_quantity, with no separator between
        // tubes.
        assertEquals("Red Top_2Blue Top_1", holder(activity, 0).spinnerDraw.text.toString())
        // Each entry starts with row 0's patient id 11 and ends with its quantity, entries are
        // joined by "@", and the blank second tube adds none.
        assertEquals("11_5_2@11_9_1", activity.mData[0].tubesDrawn)
    }

    @Test
    fun photoAndFileAttachToTheRowAndDeleteHidesThem() {
        val activity = openForm()
        // This holder is kept for the attachment steps; after pickPatient the test fetches the
        // holder again.
        val row = holder(activity, 0)
        row.imageCamer.performClick()
        // The camera result arrives as a bitmap in the "data" extra, and answer delivers it as the
        // activity result.
        answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertEquals(View.VISIBLE, row.removeLayout.visibility)
        assertTrue(activity.mData[0].imgname.startsWith("IMG_"))
        row.removeFileButton.performClick()
        assertEquals(View.GONE, row.removeLayout.visibility)
        // A real file in the cache directory lets the file Uri resolve; its content is only a PDF
        // header.
        val chosen = File(RuntimeEnvironment.getApplication().cacheDir, "consent.pdf").apply { writeText("%PDF-1.4") }
        row.imageFile.performClick()
        answer(shadowOf(activity).nextStartedActivity, Intent().setData(Uri.fromFile(chosen)))
        // The row shows the chosen file's name taken from its Uri.
        assertEquals("consent.pdf", row.selectFileName.text.toString())
        assertEquals(View.VISIBLE, row.removeLayout.visibility)
        // A removed attachment is neither shown again nor sent.
        pickPatient(activity, 0, 1)
        holder(activity, 0).removeFileButton.performClick()
        // notifyItemChanged forces a rebind, so the visibility checked comes from the row model
        // and not from the view's earlier state.
        activity.mAdapter!!.notifyItemChanged(0)
        assertEquals(View.GONE, holder(activity, 0).removeLayout.visibility)
        activity.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        assertEquals("12", server.lastForm("collectnewpatientsdata")["patient_ids"])
        // No file part is posted, because the row's attachment was removed before Update.
        assertTrue(server.lastFiles("collectnewpatientsdata").isEmpty())
    }

    @Test
    fun drawDateAndTimeComeFromTheirPickers() {
        val activity = openForm()
        activity.findViewById<View>(R.id.etcymnder).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 11 is December and the field reads
        // "2026-12-24".
        shadowOf(date).onDateSetListenerCallback.onDateSet(date.datePicker, 2026, 11, 24)
        assertEquals("2026-12-24", activity.findViewById<TextView>(R.id.etcymnder).text.toString())
        activity.findViewById<View>(R.id.ettime).performClick()
        // Idling lets the time dialog show before getLatestDialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(14, 5)
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        // 14:05 is shown in 12-hour form as "02:05 PM".
        assertEquals("02:05 PM", activity.findViewById<TextView>(R.id.ettime).text.toString())
    }

    @Test
    fun updateThatTheServerRefusesShowsWhyAndStays() {
        val activity = openForm()
        // No patient has been picked, so the server refuses the update and its message is shown in
        // the alert.
        activity.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        assertEquals("No patient_ids given", acceptAlert())
        // After the refusal the progress dialog is closed and the form stays open.
        assertFalse(activity.dialog!!.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun updateSendsTheRowsWithAttachmentsAndGoesBack() {
        val activity = openForm()
        pickPatient(activity, 0, 1)
        // Locality position 2 is sent as the row's patient id joined to the locality code,
        // "12_LH".
        holder(activity, 0).spinnerLocality.setSelection(2)
        chooseTubes(activity, 0, listOf("", "3", ""))
        holder(activity, 0).imageCamer.performClick()
        answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        activity.findViewById<View>(R.id.btnUpdate).performClick()
        // The progress dialog is checked right after the tap, before settle(), while the request
        // is still outstanding.
        val progress = activity.dialog!!
        assertTrue(progress.isShowing)
        settle()
        val sent = server.lastForm("collectnewpatientsdata")
        assertEquals("12", sent["patient_ids"])
        assertEquals("1003", sent["orderids"])
        assertEquals("12_LH", sent["draw_locality"])
        // Only the second tube has a quantity, so a single entry is sent, starting with patient id
        // 12 and ending with quantity 3.
        assertEquals("12_7_3", sent["tube_drawn"])
        // The draw date is sent as date, a space, hh:mm and AM or PM, with no space before the
        // suffix.
        assertTrue(sent["draw_date"]!!.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}[AP]M")))
        // The single file part is an attachment[] whose value starts with the row's patient id and
        // then the IMG_ name.
        assertTrue(server.lastFiles("collectnewpatientsdata").single().startsWith("attachment[]=12_IMG_"))
        assertFalse(progress.isShowing)
        assertEquals("Collection saved for 1 patients", acceptAlert())
        assertTrue(activity.isFinishing)
    }
}
