/*
 * Tests the patients list of one client and what each row offers: search and sort, opening a
 * patient's orders, the collect, reject, laboratory, drop-collection and print dialogs, and the
 * screens launched from row icons. Rows are built fresh through the adapter's getView with no
 * convertView, so the click listeners the adapter sets are present, and tap clicks one view in
 * such a row and then settles. Refused input is checked through the latest toast, with
 * server.lastForm returning null while nothing has been posted. Accepted input is checked through
 * the form fields and file parts the test server recorded, and often through the alert the app
 * shows afterwards. Some tests pass an already used row as convertView, to check that a reused row
 * resets its views for the new patient.
 */
package com.zentenia.nicl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.zentenia.nicl.activity.MissedDrawActivity
import com.zentenia.nicl.activity.NewOrdersActivity
import com.zentenia.nicl.activity.OrderSubjectsActivity
import com.zentenia.nicl.activity.PatientAddActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.adapter.PatientAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

class PatientsTest : AppTest() {

    private fun list(activity: PatientsActivity) = activity.findViewById<ListView>(R.id.listPatients)

    /**
     * Reads the adapter's current patientList, which reflects search and sort, rather than the
     * activity's full list.
     */
    private fun shown(activity: PatientsActivity) = (list(activity).adapter as PatientAdapter).patientList.map { it.patientID }

    /** A fresh row view of patient id, with the listeners the adapter sets. */
    private fun row(activity: PatientsActivity, id: String): View {
        // The position is looked up in the list currently shown, so after a search or sort it
        // still names the same patient; the id must be shown.
        val position = shown(activity).indexOf(id)
        return list(activity).adapter.getView(position, null, list(activity))
    }

    private fun tap(activity: PatientsActivity, id: String, view: Int) {
        row(activity, id).findViewById<View>(view).performClick()
        settle()
    }

    @Test
    fun patientsLoadWithTheClientsCounts() {
        val activity = openPatients()
        assertEquals("Cedar Nursing Center", activity.findViewById<TextView>(R.id.textName).text)
        // Six patients in all, three of them collected.
        assertEquals("6", activity.findViewById<TextView>(R.id.txtTotal).text)
        assertEquals("3", activity.findViewById<TextView>(R.id.txtCollected).text)
        assertEquals(listOf("11", "12", "13", "14", "15", "16"), shown(activity))
        // Index 0 of the reason list is the placeholder "Select Reason", so real reasons start at
        // index 1.
        assertEquals("Select Reason", activity.reasonList[0])
        // The loading dialog is closed once the list has loaded.
        assertFalse(activity.progressDialog.isShowing)
        // The patients' names and birth dates stay out of the device log.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("Mia Stone") })
    }

    @Test
    fun reasonsThatFailToLoadCloseTheLoadingDialog() {
        val main = startMain()
        // Tapping the client row opens the patients screen for client 106 and records the intent
        // it started.
        clientRow(main, "106").findViewById<View>(R.id.layout).performClick()
        // The server is stopped before the patients screen is built, so all of its requests fail.
        server.stop()
        val activity = Robolectric.buildActivity(PatientsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The loading dialog must close even though the reasons never arrive.
        waitFor("the loading dialog to close") { !activity.progressDialog.isShowing }
    }

    @Test
    fun searchNarrowsTheListAndCloseShowsAll() {
        val activity = openPatients()
        val search = activity.findViewById<SearchView>(R.id.imgSearch)
        // The SearchView is expanded before the query is set.
        search.isIconified = false
        // An upper-case query still matches, so the search ignores case and leaves only patient
        // 14.
        search.setQuery("ZACK", true)
        assertEquals(listOf("14"), shown(activity))
        // The row tap opens the patient shown, not the one at that place in the full list.
        list(activity).performItemClick(null, 0, 0)
        assertEquals("14", shadowOf(activity).nextStartedActivity.getStringExtra("patientId"))
        // A query with no match hides the list rather than showing it empty.
        search.setQuery("nobody", true)
        assertEquals(View.GONE, list(activity).visibility)
        search.setQuery("", false)
        search.isIconified = true
        // Clearing the query and collapsing the search view restores all six patients and the
        // list.
        assertEquals(6, shown(activity).size)
        assertEquals(View.VISIBLE, list(activity).visibility)
    }

    @Test
    fun filterPanelSortsByNameAndRoom() {
        val activity = openPatients()
        activity.findViewById<View>(R.id.patient_Name_AZ).performClick()
        // Sorting by name gives 13, 12, 15, 11, 16, 14, and Z to A gives exactly the reverse.
        assertEquals(listOf("13", "12", "15", "11", "16", "14"), shown(activity))
        activity.findViewById<View>(R.id.patent_Name_ZA).performClick()
        assertEquals(listOf("14", "16", "11", "15", "12", "13"), shown(activity))
        activity.findViewById<View>(R.id.patent_Room_ascending).performClick()
        // Room order ascending gives 14, 13, 16, 11, 12, 15, and descending gives exactly the
        // reverse.
        assertEquals(listOf("14", "13", "16", "11", "12", "15"), shown(activity))
        activity.findViewById<View>(R.id.patent_descendign_room).performClick()
        assertEquals(listOf("15", "12", "11", "16", "13", "14"), shown(activity))
    }

    @Test
    fun rowOpensThePatientsOrders() {
        val activity = openPatients()
        // Position 1 is the second patient; the intent carries that patient's name, the client id
        // and a status extra.
        list(activity).performItemClick(null, 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewOrdersActivity::class.java.name, intent.component!!.className)
        assertEquals("Carl Young", intent.getStringExtra("name"))
        assertEquals("106", intent.getStringExtra("clientId"))
        assertEquals(4, intent.getIntExtra("status", -1))
    }

    @Test
    fun collectRefusesNoOrderNoLocalityAndOtherWithoutText() {
        val activity = openPatients()
        // Collect on patient 11 opens a dialog with one checkbox per order in layoutIds.
        tap(activity, "11", R.id.layoutCollect)
        val dialog = dialogWith(R.id.layoutIds)
        val update = dialog.findViewById<View>(R.id.btnUpdate)
        // Locality is checked first, so an empty dialog is refused on that alone.
        update.performClick()
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast())
        // Locality position 5 needs extra text, so the next tap is refused for the empty other
        // field.
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(5)
        update.performClick()
        assertEquals("Please fill other field", ShadowToast.getTextOfLatestToast())
        val ids = dialog.findViewById<LinearLayout>(R.id.layoutIds)
        // Each box that is unchecked opens a reject-reason dialog, which the loop dismisses with
        // back so the box stays unchecked.
        for (i in 0 until ids.childCount) {
            (ids.getChildAt(i) as CheckBox).isChecked = false
            dialogWith(R.id.layoutRejectReason).cancel() // back, not Cancel: the box stays unchecked
        }
        // With every order unchecked, the dialog is refused because no order is selected.
        update.performClick()
        assertEquals("Please select atleast one order id", ShadowToast.getTextOfLatestToast())
        // None of the refusals posted anything.
        assertNull(server.lastForm("collectpatientorders"))
    }

    @Test
    fun collectSendsOrdersLocalityAttachmentsAndScans() {
        val activity = openPatients()
        tap(activity, "11", R.id.layoutCollect)
        val dialog = dialogWith(R.id.layoutIds)
        // One bitmap result is used for both camera answers.
        val photo = Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        dialog.findViewById<View>(R.id.imgCamera).performClick()
        answer(shadowOf(activity).nextStartedActivity, photo)
        // Deleting the photo hides the attachment area; the photo taken next is the one sent.
        dialog.findViewById<View>(R.id.imgDelete).performClick()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layoutSelected).visibility)
        dialog.findViewById<View>(R.id.imgCamera).performClick()
        answer(shadowOf(activity).nextStartedActivity, photo)
        val chosen = File(RuntimeEnvironment.getApplication().cacheDir, "report.pdf").apply { writeText("%PDF-1.4") }
        dialog.findViewById<View>(R.id.imgFile).performClick()
        answer(shadowOf(activity).nextStartedActivity, Intent().setData(Uri.fromFile(chosen)))
        dialog.findViewById<View>(R.id.imgBarcode).performClick()
        // The barcode scanner's answer is read from the "SCAN_RESULT" extra.
        answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("SCAN_RESULT", "TUBE-42"))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layoutSelected).visibility)
        // Each scan is appended to the text followed by a newline.
        assertEquals("TUBE-42\n", dialog.findViewById<TextView>(R.id.txtScanDetails).text.toString())
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(1)
        pickDrawDateAndTime(dialog)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        val sent = server.lastForm("collectpatientorders")
        // The draw date is sent as "yyyy-MM-dd HH:mm" in 24-hour form.
        assertEquals("2026-03-07 09:05", sent["drawdate"])
        // The checked orders are sent as ids joined by commas.
        assertEquals("1001,1002", sent["orderids"])
        assertEquals("LAM", sent["draw_locality"])
        assertEquals("[TUBE-42]", sent["scan_data"])
        val files = server.lastFiles("collectpatientorders")
        assertEquals(2, files.size)
        // Two image[] parts are sent, the second photo first and then the PDF; the deleted photo
        // is not among them.
        assertTrue(files[0].startsWith("image[]=IMG_") && files[1].startsWith("image[]=report.pdf"))
        assertEquals("Order Status Changed Successfully", acceptAlert())
        // After the alert, the patient's row in the adapter's list reads "Collected".
        assertEquals("Collected", (list(activity).adapter as PatientAdapter).patientList.first { it.patientID == "11" }.statusName)
    }

    @Test
    fun rejectNeedsReasonAndNotes() {
        val activity = openPatients()
        // A photo attached in another patient's dialog, then cancelled, is not sent with this one.
        tap(activity, "11", R.id.layoutCollect)
        val collect = dialogWith(R.id.layoutIds)
        collect.findViewById<View>(R.id.imgCamera).performClick()
        answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        // Cancelling the collect dialog drops its photo, so the reject below posts no file.
        collect.findViewById<View>(R.id.btnCancel).performClick()
        tap(activity, "16", R.id.layoutReject)
        val dialog = dialogWith(R.id.layoutRejectReason)
        // Reason is checked before notes: an empty dialog is refused for the reason, and one with
        // a reason but no notes for the notes.
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("Please Select Reason", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Spinner>(R.id.spinnerReason).setSelection(2)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("please enter notes", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastForm("rejectpatientorders"))
        dialog.findViewById<EditText>(R.id.etNotes).setText("Refused the draw")
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        // In this data, position 2 of the reason spinner is posted as reason "2".
        assertEquals("2", server.lastForm("rejectpatientorders")["reason"])
        assertTrue(server.lastFiles("rejectpatientorders").isEmpty())
        acceptAlert()
        // Once the alert is accepted, the rejected patient is gone from the list shown.
        assertFalse(shown(activity).contains("16"))
        // The reload keeps each reason's id at its label's place.
        assertEquals(activity.reasonList.size, activity.reasonIDList.size)
    }

    @Test
    fun uncheckingAnOrderRejectsItAlone() {
        val activity = openPatients()
        tap(activity, "11", R.id.layoutCollect)
        val ids = dialogWith(R.id.layoutIds).findViewById<LinearLayout>(R.id.layoutIds)
        (ids.getChildAt(1) as CheckBox).isChecked = false
        dialogWith(R.id.layoutRejectReason).findViewById<View>(R.id.btnCancel).performClick()
        // Cancel on the reject dialog checks the box again, unlike back in the earlier test.
        assertTrue((ids.getChildAt(1) as CheckBox).isChecked)
        (ids.getChildAt(1) as CheckBox).isChecked = false
        val reject = dialogWith(R.id.layoutRejectReason)
        reject.findViewById<View>(R.id.btnUpdate).performClick()
        // In this dialog the first refusal is about notes, even before a reason is picked.
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast())
        reject.findViewById<Spinner>(R.id.spinnerReason).setSelection(3)
        reject.findViewById<EditText>(R.id.etNotes).setText("Wrong test")
        reject.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        // Only the unchecked order, 1002, is posted as rejected.
        assertEquals("1002", server.lastForm("rejectpatientorders")["orderids"])
        assertEquals(1, ids.childCount)
        // The rejected order's box is removed; the remaining box keeps its order id as an Int tag.
        assertEquals(1001, ids.getChildAt(0).tag)
        // The collect dialog stays open for the orders left in it.
        assertTrue(dialogWith(R.id.layoutIds).isShowing)
    }

    @Test
    fun deliverToALaboratory() {
        val activity = openPatients()
        // The laboratory dialog of patient 13 is found by its sign-in number field.
        tap(activity, "13", R.id.layoutLaboratory)
        val dialog = dialogWith(R.id.etSignInNumber)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(1)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        val sent = server.lastForm("delivertolab")
        // The order ids are sent as a bracketed list, and the patient and laboratory ids as plain
        // values.
        assertEquals("[1004]", sent["orderids"])
        assertEquals("13", sent["patient_id"])
        assertEquals("1", sent["laboratory_id"])
        assertEquals("Order Status Changed Successfully", acceptAlert())
        // After delivery the patient is gone from the list shown.
        assertFalse(shown(activity).contains("13"))
    }

    @Test
    fun batchDropCollection() {
        val activity = openPatients()
        tap(activity, "12", R.id.layoutdropcollection)
        val dialog = dialogWith(R.id.etcymnder)
        // Status position 5 is sent as totalpatients "5".
        dialog.findViewById<Spinner>(R.id.spinnerStatus).setSelection(5)
        dialog.findViewById<EditText>(R.id.etReason).setText("Five residents")
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        val sent = server.lastForm("batchdropcollection")
        assertEquals("5", sent["totalpatients"])
        assertEquals("1003", sent["order_id"])
        assertEquals("Five residents", sent["notes"])
        // The dialog closes once the batch is sent.
        assertFalse(dialog.isShowing)
        // Carl Young's row view, reused as the list scrolls, shows neither batch entry for order type 1.
        for (id in listOf("11", "14")) {
            // Patient 12's row is passed as convertView, so getView must reset the batch views
            // when it rebinds the row for patient 11 or 14.
            val reused = list(activity).adapter.getView(shown(activity).indexOf(id), row(activity, "12"), list(activity))
            assertEquals(View.GONE, reused.findViewById<View>(R.id.layoutdropcollection).visibility)
            assertEquals(View.GONE, reused.findViewById<View>(R.id.layoutmissed).visibility)
        }
    }

    @Test
    fun printSavesThePatientsLabelAndADenialAlerts() {
        val activity = openPatients()
        tap(activity, "11", R.id.layoutPrint)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Both permissions denied on request 111 shows the storage alert.
        activity.onRequestPermissionsResult(111, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("You need to allow Write Storage Permission", acceptAlert())
        // Granting through the shadow lets the second tap pass the permission check.
        shadowOf(activity.application).grantPermissions(*permissions)
        tap(activity, "11", R.id.layoutPrint)
        // The label goes to the app's Downloads folder in external storage, as patient_<id>.zpl.
        val label = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "patient_11.zpl")
        // The file and its toast can come late, so the test waits for both.
        waitFor("the label") { label.exists() && ShadowToast.getTextOfLatestToast() == "File saved: ${label.path}" }
        assertTrue(label.readText().contains("Mia Stone"))
        // Print opens no picker (a screen of the app's) after it; the permission requests are no screens.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component != null })
    }

    @Test
    fun permissionAnswersOtherThanAGrantKeepTheScreen() {
        val activity = openPatients()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(111, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // A partial grant and a full denial are answered in turn, and neither of them finishes the
        // screen.
        activity.onRequestPermissionsResult(111, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("You need to allow Storage and Camera Permission", acceptAlert())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rowIconsOpenMessagesMissedDrawAndAddPatients() {
        val activity = openPatients()
        // The message icon opens the order's subjects, passing the order id and its code.
        tap(activity, "11", R.id.layoutMessage)
        val messages = shadowOf(activity).nextStartedActivity
        assertEquals(OrderSubjectsActivity::class.java.name, messages.component!!.className)
        assertEquals("1001", messages.getStringExtra("orderId"))
        assertEquals("ORD-1001", messages.getStringExtra("orderCode"))
        // The missed-draw icon on patient 12 opens that screen for order 1003.
        tap(activity, "12", R.id.imgmissed)
        val missed = shadowOf(activity).nextStartedActivity
        assertEquals(MissedDrawActivity::class.java.name, missed.component!!.className)
        assertEquals("1003", missed.getStringExtra("orderId"))
        tap(activity, "12", R.id.layoutCollect)
        assertEquals(PatientAddActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The second draw-time icon on patient 15 opens the add form with that patient's name.
        tap(activity, "15", R.id.imgTimeDraw1)
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(PatientAddActivity::class.java.name, add.component!!.className)
        assertEquals("Emma Price", add.getStringExtra("patientName"))
        // Emma Price's row view, reused for Omar Diaz (status 0), hides the second draw-time icon.
        val reused = list(activity).adapter.getView(shown(activity).indexOf("16"), row(activity, "15"), list(activity))
        assertEquals(View.GONE, reused.findViewById<View>(R.id.imgTimeDraw1).visibility)
    }
}
