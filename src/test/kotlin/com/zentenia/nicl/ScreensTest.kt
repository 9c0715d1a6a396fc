/*
 * Smoke and flow tests for the screens reached from the patients list. Each listed activity is
 * started with a shared set of extras and must not finish during setup. The orders, order-subjects
 * and missed-draw screens are built from the intents that row taps in the patients list started:
 * opened replays the latest started intent into a new activity and settles, and tapRow clicks one
 * view in a freshly built row. The label test then saves a new base URL in the shared preferences,
 * pointing at a local HTTP server that answers with a 502 HTML page, to check the alert shown when
 * the reply is not JSON.
 */
package com.zentenia.nicl

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.zentenia.nicl.activity.FileSelectionActivity
import com.zentenia.nicl.activity.FileSelectionActivity2
import com.zentenia.nicl.activity.MissedDrawActivity
import com.zentenia.nicl.activity.NewMainActivity
import com.zentenia.nicl.activity.NewOrdersActivity
import com.zentenia.nicl.activity.OrderSubjectsActivity
import com.zentenia.nicl.activity.PatientAddActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.barcode.scannerView
import com.zentenia.nicl.helper.ImagePicker
import com.zentenia.nicl.helper.ImagePicker2
import com.zentenia.nicl.helper.SharedPreferenceUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

class ScreensTest : AppTest() {

    /** Opens the screen that a tap in the patients list started. */
    private fun <T : Activity> opened(patients: PatientsActivity, type: Class<T>): T {
        val activity = Robolectric.buildActivity(type, shadowOf(patients).nextStartedActivity).setup().get()
        settle()
        return activity
    }

    private fun tapRow(patients: PatientsActivity, position: Int, view: Int) {
        val list = patients.findViewById<ListView>(R.id.listPatients)
        // A null convertView builds a new row, with the click listeners the adapter attaches.
        list.adapter.getView(position, null, list).findViewById<View>(view).performClick()
    }

    @Test
    fun everyActivityInTheManifestOpens() {
        val screens = listOf(NewMainActivity::class.java, NewOrdersActivity::class.java, OrderSubjectsActivity::class.java,
            MissedDrawActivity::class.java, PatientAddActivity::class.java, FileSelectionActivity::class.java,
            FileSelectionActivity2::class.java, ImagePicker::class.java, ImagePicker2::class.java, scannerView::class.java)
        for (screen in screens) {
            // Every screen gets the same extras: client 106, patient 11 and order 1001.
            val intent = Intent().putExtra("clientId", "106").putExtra("patientId", "11").putExtra("orderId", "1001")
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing)
        }
        // The patients screen reads different keys ("clientID", "visitClientId", "orderIds"), so
        // it is built apart, and only its setup and settle must run without throwing.
        val patients = Intent().putExtra("clientID", "106").putExtra("visitClientId", "9106").putExtra("orderIds", "1001")
        Robolectric.buildActivity(PatientsActivity::class.java, patients).setup()
        settle()
    }

    @Test
    fun ordersOfAPatientAndOneOrdersLabel() {
        val patients = openPatients()
        // Position 0 opens the first patient's orders.
        patients.findViewById<ListView>(R.id.listPatients).performItemClick(null, 0, 0)
        val activity = opened(patients, NewOrdersActivity::class.java)
        assertEquals("Mia Stone", activity.findViewById<TextView>(R.id.txtTitle).text)
        val list = activity.findViewById<ListView>(R.id.listOrders)
        assertEquals(2, list.adapter.count)
        // Print on the second order, 1002, asks for write permission with request code 112.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.imgPrint).performClick()
        val write = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(112, write, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You need to allow Write Storage Permission", acceptAlert())
        activity.onRequestPermissionsResult(112, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        // A granted answer makes the screen post the label request for that order.
        assertEquals("1002", server.lastForm("getsinglelabzplfile")["order_id"])
        val label = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "order_1002.zpl")
        waitFor("the label") { ShadowToast.getTextOfLatestToast() == "File saved: ${label.path}" }
        assertTrue(label.readText().startsWith("^XA"))
        // A reply that is not JSON, such as a proxy's error page, shows the alert.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of 0 makes the HTTP server send the body chunked; the reply is an HTML
        // page with status 502.
        proxy.createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { b -> b.write("<html>Bad Gateway</html>".toByteArray()) } }
        proxy.start()
        // Saving the base URL sends the next label request to the local server instead of the test
        // server.
        SharedPreferenceUtility.getInstance().save(AppConstants.PREF_BASE_URL, "http://127.0.0.1:${proxy.address.port}/")
        list.adapter.getView(1, null, list).findViewById<View>(R.id.imgPrint).performClick()
        activity.onRequestPermissionsResult(112, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        assertEquals("Unable to get order file", acceptAlert())
        // stop(0) closes the local server at once.
        proxy.stop(0)
    }

    @Test
    fun messagesOfAnOrder() {
        val patients = openPatients()
        tapRow(patients, 0, R.id.layoutMessage)
        val activity = opened(patients, OrderSubjectsActivity::class.java)
        // The title is "Order #" followed by the order code.
        assertEquals("Order #ORD-1001", activity.findViewById<TextView>(R.id.txtOrder).text)
        val list = activity.findViewById<ListView>(R.id.listSubjects)
        // Each list item is the subject and its text joined by ": ".
        assertEquals("Fasting: Patient must fast for 8 hours before the draw", list.adapter.getItem(0))
    }

    @Test
    fun missedDrawNeedsANoteThenGoesBack() {
        val patients = openPatients()
        tapRow(patients, 1, R.id.imgmissed)
        val activity = opened(patients, MissedDrawActivity::class.java)
        assertEquals("Carl Young", activity.findViewById<TextView>(R.id.txtTitle).text)
        // Submitting with no note sets an error on the note field and sends nothing.
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("Enter a note", activity.findViewById<EditText>(R.id.etNotes).error)
        assertNull(server.lastForm("misseddraw"))
        activity.findViewById<EditText>(R.id.etNotes).setText("Patient was out")
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        settle()
        // A note is enough to post the missed draw for order 1003, after which the screen
        // finishes.
        assertEquals("1003", server.lastForm("misseddraw")["order_id"])
        assertTrue(activity.isFinishing)
    }
}
