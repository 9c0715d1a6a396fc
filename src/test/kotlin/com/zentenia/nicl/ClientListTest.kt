package com.zentenia.nicl

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.activity.NewMainActivity
import com.zentenia.nicl.activity.PatientsActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.helper.SharedPreferenceUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ClientListTest : AppTest() {

    private fun tap(activity: NewMainActivity, client: String, view: Int) {
        clientRow(activity, client).findViewById<View>(view).performClick()
        settle()
    }

    private fun nextStarted(activity: NewMainActivity): Intent = shadowOf(activity).nextStartedActivity

    /** Scrolls the list back to the top as a finger would, handing the views scrolled past to other rows. */
    private fun scrollToTop(activity: NewMainActivity) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).scrollBy(0, -10000)

    @Test
    fun launcherListsTheTechniciansClients() {
        val activity = startMain()
        assertEquals(listOf("101", "102", "103", "104", "105", "106", "107", "108"), activity.clientsList.map { it.clientId })
        val arrived = clientRow(activity, "106")
        assertEquals("Cedar Nursing Center", arrived.findViewById<TextView>(R.id.textName).text)
        assertEquals("Arrived", arrived.findViewById<TextView>(R.id.textStatus).text)
        assertEquals(R.drawable.ic_arrived, shadowOf(arrived.findViewById<ImageView>(R.id.imgSwipeAccept).drawable).createdFromResId)
        assertEquals("7", arrived.findViewById<TextView>(R.id.txtOrdersCount).text)
        assertEquals("3", arrived.findViewById<TextView>(R.id.txtCollectedOrders).text)
        assertEquals("4.3 km", arrived.findViewById<TextView>(R.id.txtDistance).text)
        val collected = clientRow(activity, "107")
        assertEquals(R.drawable.droffoff, shadowOf(collected.findViewById<ImageView>(R.id.imgSwipeAccept).drawable).createdFromResId)
        assertEquals(View.VISIBLE, collected.findViewById<View>(R.id.btnSelect).visibility)
        assertEquals(View.VISIBLE, collected.findViewById<View>(R.id.imgWarning).visibility)
        assertEquals(View.VISIBLE, clientRow(activity, "105").findViewById<View>(R.id.stat).visibility)
        assertEquals(View.VISIBLE, clientRow(activity, "102").findViewById<View>(R.id.txtPriority).visibility)
        assertEquals(View.VISIBLE, clientRow(activity, "108").findViewById<View>(R.id.imgTimeDraw).visibility)
        // Back at the top, the views of the rows scrolled past show their new client's own state.
        scrollToTop(activity)
        val top = clientRow(activity, "101")
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.imgtranfer).visibility)
        assertEquals("", top.findViewById<TextView>(R.id.txtsrvicehud).text.toString())
        for (id in listOf("103", "104")) assertEquals(View.GONE, clientRow(activity, id).findViewById<View>(R.id.imgtranfer).visibility)
    }

    @Test
    fun rowOpensTheClientsPatients() {
        val activity = startMain()
        tap(activity, "106", R.id.layout)
        val intent = nextStarted(activity)
        assertEquals(PatientsActivity::class.java.name, intent.component!!.className)
        assertEquals("106", intent.getStringExtra("clientID"))
        assertEquals(activity.clientsList[5].visitClientId, intent.getStringExtra("visitClientId"))
        assertEquals(activity.clientsList[5].orderids, intent.getStringExtra("orderIds"))
    }

    @Test
    fun phoneOpensTheDialer() {
        val activity = startMain()
        tap(activity, "103", R.id.imgPhone)
        val intent = nextStarted(activity)
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals(Uri.parse("tel:555-0103"), intent.data)
    }

    @Test
    fun enRouteSendsStatus3AndReloads() {
        val activity = startMain()
        tap(activity, "103", R.id.imgSwipeAccept)
        val dialog = dialogWith(R.id.etReason)
        dialog.findViewById<EditText>(R.id.etReason).setText("On my way")
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        settle()
        assertEquals("3", server.lastForm("acceptclient")["status"])
        assertEquals("On my way", server.lastForm("acceptclient")["statusnotes"])
        assertEquals("En Route", clientRow(activity, "103").findViewById<TextView>(R.id.textStatus).text)
    }

    private fun goEnRoute(activity: NewMainActivity) {
        tap(activity, "103", R.id.imgSwipeAccept)
        dialogWith(R.id.etReason).findViewById<View>(R.id.btnSubmit).performClick()
        settle()
    }

    @Test
    fun enRouteWithoutWazeNavigatesWithGoogleMaps() {
        SharedPreferenceUtility.getInstance().save(AppConstants.PREF_INROUTE, "YES")
        val activity = startMain()
        goEnRoute(activity)
        val maps = nextStarted(activity)
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // The address is encoded, so a "#" or "&" in it stays part of the destination.
        assertEquals("google.navigation:q=7%20Pier%20Road%2C%20Springfield", maps.data.toString())
    }

    @Test
    fun enRouteWithWazeAsksForTheMapAppOnce() {
        SharedPreferenceUtility.getInstance().save(AppConstants.PREF_INROUTE, "YES")
        val activity = startMain()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.waze" })
        goEnRoute(activity)
        dialogWith(R.id.waze).findViewById<View>(R.id.waze).performClick()
        assertEquals("waze", SharedPreferenceUtility.getInstance().get(AppConstants.PREF_MAP, ""))
        assertTrue(nextStarted(activity).data.toString().startsWith("https://waze.com/ul?ll="))
    }

    @Test
    fun clientToValidateGetsTheBlockingNotice() {
        val activity = startMain()
        tap(activity, "104", R.id.imgSwipeAccept)
        val notice = dialogWith(R.id.btnSubmit)
        assertNull(notice.findViewById<View>(R.id.etReason))
        notice.findViewById<View>(R.id.btnSubmit).performClick()
        assertFalse(notice.isShowing)
        assertNull(server.lastForm("acceptclient"))
    }

    @Test
    fun arrivedSendsStatus4AndReloads() {
        val activity = startMain()
        tap(activity, "105", R.id.imgSwipeAccept)
        dialogWith(R.id.etReason).findViewById<View>(R.id.btnSubmit).performClick()
        settle()
        assertEquals("4", server.lastForm("acceptclient")["status"])
        assertEquals("Arrived", clientRow(activity, "105").findViewById<TextView>(R.id.textStatus).text)
    }

    @Test
    fun laboratoryDropOffNeedsALaboratory() {
        val activity = startMain()
        tap(activity, "107", R.id.imgSwipeAccept)
        val dialog = dialogWith(R.id.etSignInNumber)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastForm("delivertolab"))
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(2)
        dialog.findViewById<EditText>(R.id.etSignInNumber).setText("S-77")
        pickDrawDateAndTime(dialog)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        val sent = server.lastForm("delivertolab")
        assertEquals("2", sent["laboratory_id"])
        assertEquals("107", sent["client_id"])
        assertEquals("S-77", sent["signin_no"])
        assertEquals("2026-03-07 09:05", sent["drop_date"])
        assertFalse(dialog.isShowing)
        assertFalse(activity.clientsList.any { it.clientId == "107" })
    }

    @Test
    fun anUnreachableServerIsReportedInsteadOfAList() {
        server.stop()
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        settle()
        assertTrue(acceptAlert().startsWith("Failed to connect"))
        assertTrue(activity.clientsList.isEmpty())
    }

    @Test
    fun transferNeedsATechnicianAndMovesTheClient() {
        val activity = startMain()
        tap(activity, "101", R.id.imgtranfer)
        val dialog = dialogWith(R.id.spinnerReason)
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("PLease Select Technician", ShadowToast.getTextOfLatestToast())
        val spinner = dialog.findViewById<Spinner>(R.id.spinnerReason)
        assertEquals("Tina Tech", spinner.getItemAtPosition(1))
        spinner.setSelection(1)
        settle()
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        settle()
        assertEquals("2", server.lastForm("transferclients")["newtechnicianid"])
        assertFalse(activity.clientsList.any { it.clientId == "101" })
    }

    @Test
    fun checkingACollectedClientOpensItsDropOff() {
        val activity = startMain()
        clientRow(activity, "107").findViewById<CheckBox>(R.id.btnSelect).isChecked = true
        dialogWith(R.id.etSignInNumber).dismiss()
        clientRow(activity, "108").findViewById<CheckBox>(R.id.btnSelect).isChecked = true
        val dialog = dialogWith(R.id.etSignInNumber)
        // The selection stays on the clients checked, whichever views the scroll reuses.
        scrollToTop(activity)
        assertEquals(listOf("107", "108"), activity.clientsList.filter { it.selected }.map { it.clientId })
        assertEquals(dialog, dialogWith(R.id.etSignInNumber))
        assertTrue(clientRow(activity, "108").findViewById<CheckBox>(R.id.btnSelect).isChecked)
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(1)
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        settle()
        assertEquals("108", server.lastForm("delivertolab")["client_id"])
        assertEquals(listOf("101", "102", "103", "104", "105", "106", "107"), activity.clientsList.map { it.clientId })
    }
}
