package com.zentenia.nicl

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ClientListTest : AppTest() {

    @Test
    fun launcherListsTheTechniciansClients() {
        val activity = startMain()
        assertEquals(listOf("101", "102", "103", "104", "105", "106", "107", "108"), activity.clientsList.map { it.clientId })
        val row = clientRow(activity, "106")
        assertEquals("Arrived", row.findViewById<TextView>(R.id.textStatus).text)
        assertEquals(R.drawable.ic_arrived, shadowOf((row.findViewById<ImageView>(R.id.imgSwipeAccept)).drawable).createdFromResId)
        assertFalse(row.findViewById<TextView>(R.id.txtDistance).text.isEmpty())
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnSelect).visibility)
    }
}
