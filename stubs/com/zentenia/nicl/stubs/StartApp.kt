package com.zentenia.nicl.stubs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zentenia.nicl.R
import com.zentenia.nicl.activity.NewMainActivity
import com.zentenia.nicl.application.AppConstants
import com.zentenia.nicl.helper.SharedPreferenceUtility
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (README): a stand-in for the phone. Robolectric hosts the app; this starts the server
 * stand-in, saves what the sign-in and the GPS would (technician 1 and a fixed position), opens
 * the launcher activity as Android would, prints the client rows the first screen shows, and
 * stops the stand-in. `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = LabServer()
        server.start(0)
        try {
            val prefs = SharedPreferenceUtility.getInstance()
            prefs.save(AppConstants.PREF_BASE_URL, server.baseUrl())
            prefs.save(AppConstants.PREF_USER_ID, "1")
            prefs.save(AppConstants.PREF_LAT, "40.7128")
            prefs.save(AppConstants.PREF_LONG, "-74.0060")
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(NewMainActivity::class.java, launch).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            val end = System.currentTimeMillis() + 15_000
            while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
            println(activity.findViewById<TextView>(R.id.txtTitle).text)
            for (position in 0 until list.adapter!!.itemCount) {
                list.scrollToPosition(position)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                val row = list.findViewHolderForAdapterPosition(position)!!.itemView
                fun text(id: Int) = row.findViewById<TextView>(id).let { if (it.isShown) it.text else "-" }
                println("${text(R.id.textName)} | ${text(R.id.textStatus)} | orders ${text(R.id.txtOrdersCount)}" +
                        " | collected ${text(R.id.txtCollectedOrders)} | ${text(R.id.txtAddress)} | ${text(R.id.txtDistance)}")
            }
        } finally {
            server.stop()
        }
    }
}
