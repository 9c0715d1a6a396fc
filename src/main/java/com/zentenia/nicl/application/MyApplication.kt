/*
 * Initializes SharedPreferenceUtility when the process starts, before any screen reads a
 * preference or builds a URL from AppConstants. The companion offers two alerts: a plain one whose
 * Ok button only closes it, and a non-cancelable one-button alert that runs a callback and colors
 * its button.
 */
package com.zentenia.nicl.application

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.zentenia.nicl.helper.SharedPreferenceUtility

/**
 * Sets up the preference store before any screen reads it, and holds the app's alert dialogs.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The screens and AppConstants read preferences through getInstance, which this call
        // prepares before any activity is created.
        SharedPreferenceUtility.init(this)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda as the listener.
     */
    fun interface OnAlertAccepted {
        fun onAlertAccepted()
    }

    companion object {
        @JvmStatic
        fun errorAlert(activity: Activity, message: String, title: String) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", null).show()
        }

        /**
         * One-button alert; the listener runs when the button is tapped.
         */
        @JvmStatic
        fun singleActionWarningAlert(activity: Activity, message: String, title: String, buttonText: String, iconRes: Int, colorRes: Int, listener: OnAlertAccepted) {
            // Not cancelable, so back presses and outside taps cannot close it, and the dialog
            // ends only through the button that runs the listener.
            val dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(iconRes)
                .setCancelable(false)
                .setPositiveButton(buttonText) { _, _ -> listener.onAlertAccepted() }.show()
            // The button exists only after show(), so the color has to be set afterwards.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, colorRes))
        }
    }
}
