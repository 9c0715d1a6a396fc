/*
 * Holds the keys under which settings are read through SharedPreferenceUtility, plus the server
 * endpoints. Each endpoint is a computed getter that reads the saved base URL on every access. A
 * changed base URL therefore takes effect on the next request, without a restart. Nothing is
 * cached here.
 */
package com.zentenia.nicl.application

import com.zentenia.nicl.helper.SharedPreferenceUtility

/**
 * Preference keys and server endpoints. Every endpoint hangs off the base URL kept in the
 * PREF_BASE_URL setting, so the app can be pointed at any server.
 */
object AppConstants {
    const val PREF_USER_ID = "user_id"
    const val PREF_LAT = "latitude"
    const val PREF_LONG = "longitude"
    const val PREF_MAP = "map"
    const val PREF_INROUTE = "inroute"
    const val PREF_BASE_URL = "base_url"

    /**
     * Trailing slashes are trimmed before exactly one is added, so a base of "x/api/" or "x/api"
     * with "getclients" both give "x/api/getclients".
     */
    private fun url(path: String) = SharedPreferenceUtility.getInstance().get(PREF_BASE_URL, "").trimEnd('/') + "/" + path

    /**
     * A getter, not a stored value: it is recomputed from preferences on each read.
     */
    val URL_GET_CLIENTS get() = url("getclients")
    val URL_GET_PATIENTS_DATA get() = url("getpatientsdata")
    val URL_ADD_PATIENT_DATA get() = url("addpatientdata")
    val URL_COLLECT_NEW_PATIENTS_DATA get() = url("collectnewpatientsdata")
    val URL_GET_REJECT_REASONS get() = url("getrejectreasons")
    val URL_GET_PATIENTS get() = url("getpatients")
    val URL_GET_SINGLE_LAB_ZPL_FILE get() = url("getsinglelabzplfile")
    val URL_COLLECT_PATIENT_ORDERS get() = url("collectpatientorders")
    val URL_REJECT_PATIENT_ORDERS get() = url("rejectpatientorders")
    val URL_DELIVER_TO_LAB get() = url("delivertolab")
    val URL_GET_LABORATORIES_LIST get() = url("getlaboratorieslist")
    val URL_GET_PATIENT_ZPL_FILE get() = url("getpatientzplfile")
    val URL_BATCH_DROP_COLLECTION get() = url("batchdropcollection")
    val URL_ACCEPT_CLIENT get() = url("acceptclient")
    val URL_TECHNICIAN_LIST get() = url("technicianlist")
    val URL_TRANSFER_CLIENTS get() = url("transferclients")
    val URL_GET_PATIENT_ORDERS get() = url("getpatientorders")
    val URL_GET_ORDER_SUBJECTS get() = url("getordersubjects")
    val URL_MISSED_DRAW get() = url("misseddraw")
}
