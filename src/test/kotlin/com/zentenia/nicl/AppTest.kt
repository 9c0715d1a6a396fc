package com.zentenia.nicl

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.activity.NewMainActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.helper.SharedPreferenceUtility
import com.zentenia.nicl.stubs.LabServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Each test runs the app against a fresh server stand-in on a free port, signed in as technician 1
 * (what the sign-in and GPS would save).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = LabServer()

    @Before
    fun signIn() {
        // Spinners tell their listener after layout, with the selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        server.start(0)
        val prefs = SharedPreferenceUtility.getInstance()
        prefs.save(AppConstants.PREF_BASE_URL, server.baseUrl())
        prefs.save(AppConstants.PREF_USER_ID, "1")
        prefs.save(AppConstants.PREF_LAT, "40.7128")
        prefs.save(AppConstants.PREF_LONG, "-74.0060")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper (where OkHttp's answers land) until cond holds. */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until no request is in flight (OkHttp names a thread after the call it runs). */
    protected fun settle() {
        var quiet = 0
        waitFor("requests to end") {
            val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }
            quiet = if (busy) 0 else quiet + 1
            quiet >= 3
        }
    }

    protected fun startMain(): NewMainActivity {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        waitFor("clients") { activity.clientsList.isNotEmpty() }
        settle()
        return activity
    }

    /** The row of client id, scrolled into view. */
    protected fun clientRow(activity: NewMainActivity, id: String): View {
        val position = activity.clientsList.indexOfFirst { it.clientId == id }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The dialog on screen that holds a view with this id (the loading dialogs come and go). */
    protected fun dialogWith(id: Int): Dialog =
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    /** Picks 2026-03-07 09:05 in the pickers that the dialog's draw date and time fields open. */
    protected fun pickDrawDateAndTime(dialog: Dialog) {
        dialog.findViewById<View>(R.id.etDrawDate).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        shadowOf(date).onDateSetListenerCallback.onDateSet(date.datePicker, 2026, 2, 7)
        dialog.findViewById<View>(R.id.etDrawTime).performClick()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(9, 5)
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
    }

    /** Taps the button of the alert on screen and returns its message. */
    protected fun acceptAlert(): String {
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
        val message = alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        return message
    }

    /** Runs the picker activity that the app started, handing it the other app's result. */
    @Suppress("UNCHECKED_CAST")
    protected fun answer(started: Intent, result: Intent) {
        val picker = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /** The patients of client 106, opened from its row as the technician would. */
    protected fun openPatients(): PatientsActivity {
        val main = startMain()
        clientRow(main, "106").findViewById<View>(R.id.layout).performClick()
        val activity = Robolectric.buildActivity(PatientsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("patients") { activity.findViewById<ListView>(R.id.listPatients).adapter != null }
        settle()
        return activity
    }
}
