/*
 * Runs the launcher activity Splash under Robolectric through each outcome of its start-up check,
 * using the server and helpers from AppTest. A current app reaches MainActivity, which shows
 * AirportHome for Monterrey with the drawer's airport item checked. A minimum version above the
 * app's own shows the update panel instead, and its button opens the store listing. An unreadable
 * version file and a missing network both end in the network-unavailable alert, with the progress
 * hidden and no activity started.
 */
package com.garvero.airport

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.garvero.airport.airport.AirportHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SplashTest : AppTest() {
    @Test
    fun upToDateAppOpensMainActivityWithAirportHome() {
        val main = startApp()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is AirportHome)
        assertEquals("Monterrey International Airport", main.findViewById<TextView>(R.id.toolbar_title).text)
        assertEquals("MTY", main.findViewById<TextView>(R.id.txt_drawer_iata).text)
        assertEquals("Monterrey, Nuevo Leon, Mexico", main.findViewById<TextView>(R.id.txt_drawer_airport_city).text)
        assertTrue(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
            .findItem(R.id.nav_airport).isChecked)
    }

    @Test
    fun olderAppShowsUpdatePanelThatOpensTheStore() {
        serveMinimumVersion("1.0.1")
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // takeIf gives null while the panel is not yet visible.
        awaitMain { splash.findViewById<View>(R.id.new_version_root).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.progress).visibility)
        // nextStartedActivity removes intents from Robolectric's queue. This null shows the splash
        // did not move on before the click, and the next call sees only the intent the click
        // starts.
        assertNull(shadowOf(splash).nextStartedActivity)
        splash.findViewById<View>(R.id.new_version_update_button).performClick()
        assertEquals("market://details?id=com.garvero.airport", shadowOf(splash).nextStartedActivity.dataString)
    }

    @Test
    fun unreadableVersionFileAlertsAsOffline() {
        // This is served where a version number is expected, so the response cannot be read as
        // one.
        serveMinimumVersion("<html>")
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val alert = awaitMain { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(splash.getString(R.string.network_unavailable), shadowOf(alert).message)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.progress).visibility)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun offlineAlertsAndGoesNoFurther() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the splash alerts before fetching anything; the empty request log
        // at the end checks that.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        idleFor(500)
        assertEquals(splash.getString(R.string.network_unavailable),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.progress).visibility)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(server.requests.isEmpty())
    }
}
