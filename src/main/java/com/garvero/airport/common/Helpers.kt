/*
 * Small helpers used across the app for logging, connectivity and screen-size checks, alert
 * dialogs, layout timing, email intents, hiding the keyboard, toolbar titles and the server log
 * request URL.
 */
package com.garvero.airport.common

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.garvero.airport.MainActivity
import java.net.URLEncoder

/**
 * All debug output goes under the single tag "Airport".
 */
fun logd(message: String) {
    Log.d("Airport", message)
}

fun Context.isConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // When there is no active network, activeNetworkInfo is null, and the `== true` check turns
    // that into false.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * A device counts as a tablet when its smallest width is 600dp or more, whatever the orientation.
 */
fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

/** An alert with the message and title; init adds its buttons. */
fun Context.alert(message: String, title: String, init: AlertDialog.Builder.() -> Unit): AlertDialog.Builder =
    AlertDialog.Builder(this).setMessage(message).setTitle(title).apply(init)

/**
 * Only a positive OK button is added, and its handler receives the dialog.
 */
fun AlertDialog.Builder.okButton(handler: (DialogInterface) -> Unit) {
    setPositiveButton(android.R.string.ok) { dialog, _ -> handler(dialog) }
}

fun showSimpleAlert(context: Context, message: String, title: String) {
    context.alert(message, title) { okButton { } }.show()
}

/** Runs f once the view has been laid out with a size. */
fun <T : View> afterMeasured(view: T, f: T.() -> Unit) {
    // Layout passes that still report zero width or height are skipped, and the listener removes
    // itself before calling f, so f runs exactly once with a real size.
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                view.f()
            }
        }
    })
}

fun composeEmail(context: Context, addresses: Array<String>, subject: String) {
    // ACTION_SENDTO with a bare "mailto:" URI resolves only to email apps; the recipients and
    // subject ride in the extras.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, addresses)
        .putExtra(Intent.EXTRA_SUBJECT, subject)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        logd("No email app: $e")
    }
}

fun hideKeyboard(activity: Activity) {
    // currentFocus is null when nothing has focus, so a new View is used instead and the call
    // needs no null check.
    val view = activity.currentFocus ?: View(activity)
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Fragment.hideKeyboard() = hideKeyboard(requireActivity())

fun Fragment.changeMainActivityTitle(style: AirportTitleStyle, title: String) {
    (activity as? MainActivity)?.changeTitle(title, style)
}

/** The server's log request for a new packing list, with the device that made it. */
fun makeLogNewPackingList(): String {
    // Each value is URL-encoded, so a model of "Model X 2" is sent as model=Model+X+2, and empty
    // constants give pairs such as lang= with no value.
    val query = listOf("device" to Constants.deviceType, "lang" to Constants.langShort, "model" to Constants.model,
        "os" to Constants.version, "appv" to Constants.versionName)
        .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
    return "http://www.airportapp.example/rpc/lognewpackinglist?$query"
}
