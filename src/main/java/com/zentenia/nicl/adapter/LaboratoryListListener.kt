/*
 * Turns a server reply, on the UI thread, into the laboratory choices held in the adapter's
 * laboratoryList; a status other than "OK" leaves the list as it was.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import com.zentenia.nicl.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

class LaboratoryListListener(private val activity: Activity, private val adapter: PatientAdapter): WebServiceListener {
    override fun onResponse(response: String) {
        activity.runOnUiThread {
            try {
                val jsonObject = JSONObject(response);
                if(jsonObject.getString("status")=="OK") {
                    adapter.laboratoryList.clear();
                    val laboratorieslist = jsonObject.getJSONArray("laboratories");
                    for(i in 0 until laboratorieslist.length()) {
                        // Each entry is "id::name", so id 5 named "Central" becomes "5::Central".
                        adapter.laboratoryList.add(laboratorieslist.getJSONObject(i).getInt("laboratory_id").toString()+"::"+laboratorieslist.getJSONObject(i).getString("laboratory_name"));
                    }
                    // It is inserted at index 0 after the loop, so the placeholder sits before
                    // every laboratory.
                    adapter.laboratoryList.add(0,"0::Select Laboratory");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
            }
        }
    }
}
