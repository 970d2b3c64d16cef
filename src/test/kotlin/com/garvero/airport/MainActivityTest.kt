/*
 * Drives MainActivity as a user would: drawer navigation, the time-format setting, the map, the
 * outgoing intents for rate, share and write us, ads and their removal, and Back and Up handling.
 * Each test starts the app with startApp and acts through views, the drawer or Robolectric
 * shadows, then checks fragments, views, preferences and started intents. The server and purchases
 * come from AppTest, and trips are written straight into the database before the screen that reads
 * them is opened.
 */
package com.garvero.airport

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.garvero.airport.activities.MapsActivity
import com.garvero.airport.airport.AirportHome
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.explore.AttractionsList
import com.garvero.airport.getoffers.GetOffersHome
import com.garvero.airport.mytrips.MyTripsFragment
import com.garvero.airport.radar.RadarMapFragment
import com.garvero.airport.traveltools.CurrencyFragment
import com.garvero.airport.traveltools.EmergencyContacts
import com.garvero.airport.traveltools.WorldClock
import com.garvero.airport.traveltools.packinglist.PackingListHome
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.threeten.bp.LocalDate

class MainActivityTest : AppTest() {
    /**
     * Looks a drawer menu item up by id, to check its checked and visible states.
     */
    private fun MainActivity.menuItem(id: Int) = findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)

    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)

    /**
     * The switch starts checked because isTimeFormat24 defaults to true; one click must save
     * false, and a second startApp must read it back into both the switch and isTimeFormat24Hr.
     */
    @Test
    fun timeFormatSwitchIsSavedAndShownOnNextStart() {
        val main = startApp()
        val switch = main.findViewById<Switch>(R.id.time_format_settings)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(main.prefs.getBoolean("isTimeFormat24", true))
        val next = startApp()
        assertFalse(next.findViewById<Switch>(R.id.time_format_settings).isChecked)
        assertFalse(next.isTimeFormat24Hr)
    }

    /**
     * For every drawer entry, checks the fragment placed in main_content, the toolbar title, the
     * checked menu item, and that the drawer closed. The airport entry comes last, because its
     * title comes from the empty title AirportHome sends rather than from a string resource.
     */
    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = startApp()
        val screens = listOf(
            Triple(R.id.nav_getoffers, GetOffersHome::class.java, "Get offers"),
            Triple(R.id.nav_mytrips, MyTripsFragment::class.java, "My trips"),
            Triple(R.id.nav_packinglist, PackingListHome::class.java, "Packing list"),
            Triple(R.id.nav_worldclock, WorldClock::class.java, "World clock"),
            Triple(R.id.nav_currency, CurrencyFragment::class.java, "Currency"),
            Triple(R.id.nav_explore, AttractionsList::class.java, "Explore"),
            Triple(R.id.nav_radar, RadarMapFragment::class.java, "Radar"),
            Triple(R.id.nav_emergency, EmergencyContacts::class.java, "Emergency contacts"),
            Triple(R.id.nav_airport, AirportHome::class.java, "Monterrey International Airport"))
        // The drawer is opened without animation each round, so select always starts from an open
        // drawer.
        for ((item, screen, title) in screens) {
            main.drawer().openDrawer(GravityCompat.START, false)
            main.select(item)
            assertTrue(screen.isInstance(main.supportFragmentManager.findFragmentById(R.id.main_content)))
            assertEquals(title, main.findViewById<TextView>(R.id.toolbar_title).text)
            assertTrue(main.menuItem(item).isChecked)
            assertFalse(main.drawer().isDrawerOpen(GravityCompat.START))
        }
    }

    /**
     * Lima ended yesterday, so it falls under past, while Madrid starts today; the upcoming list
     * therefore has exactly one row, and that row is Madrid.
     */
    @Test
    fun myTripsListsTheUpcomingTrips() {
        val main = startApp()
        val today = LocalDate.now()
        DatabaseHandler(main).addPackingListTrip("Lima", today.minusDays(5), today.minusDays(1), "1")
        DatabaseHandler(main).addPackingListTrip("Madrid", today, today.plusDays(4), "1")
        main.select(R.id.nav_mytrips)
        val list = main.findViewById<RecyclerView>(R.id.my_trips_list)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Madrid", list.getChildAt(0).findViewById<TextView>(R.id.row_name).text)
    }

    /**
     * Opens the map from the airport home and checks that the single marker carries the name and
     * the coordinates sent as extras, with the camera centred there at zoom 13; the close button
     * must then finish the activity.
     */
    @Test
    fun airportMapShowsTheAirportAndCloses() {
        val main = startApp()
        main.findViewById<View>(R.id.airport_map_button).performClick()
        val maps = nextActivity(main, MapsActivity::class.java)
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync calls back on the main looper, so awaitMain idles until the map has been
        // handed over.
        val marker = awaitMain { map }.markers.single()
        val airport = LatLng(25.7785, -100.1069)
        assertEquals("Monterrey International Airport", marker.title)
        assertEquals(airport, marker.position)
        assertEquals(CameraPosition(airport, 13f), map!!.cameraPosition)
        maps.findViewById<View>(R.id.map_close).performClick()
        assertTrue(maps.isFinishing)
    }

    /**
     * Rate must open a store details URI for the app id. Share must wrap a text intent that
     * carries the store web link inside a chooser, found under EXTRA_INTENT. Write us must send a
     * mailto intent with the single support address and a subject that ends in the app version.
     */
    @Test
    fun rateShareAndWriteUsSendTheirIntents() {
        val main = startApp()
        main.select(R.id.nav_rate)
        assertEquals("market://details?id=com.example.airport", shadowOf(main).nextStartedActivity.dataString)
        main.select(R.id.nav_share)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.example.airport"))
        main.select(R.id.nav_writeus)
        val email = shadowOf(main).nextStartedActivity
        assertEquals("mailto:", email.dataString)
        assertArrayEquals(arrayOf("support@airport-app.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("[Android] MTY Airport - 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /**
     * Adds an activity that handles only http VIEW intents; with checkActivities on, starting an
     * intent nothing resolves throws, so the store URI fails and rate must fall back to the http
     * web page.
     */
    @Test
    fun rateOpensTheWebPageWhereNoStoreAnswers() {
        val main = startApp()
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(main.packageManager).addActivityIfNotPresent(browser)
        shadowOf(main.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        shadowOf(main.application).checkActivities(true)
        main.select(R.id.nav_rate)
        assertEquals("http://play.google.com/store/apps/details?id=com.example.airport",
            shadowOf(main).nextStartedActivity.dataString)
    }

    /**
     * With ads on, the banner shows its label and the remove-ads item is visible. Playing the
     * interstitial uses it up, and it must be loaded again once the clock has moved forward 10 ms.
     */
    @Test
    fun adsLoadWhileNotRemoved() {
        val main = startApp()
        assertEquals("Advertisement", main.findViewById<TextView>(R.id.ad_view).text)
        assertTrue(main.menuItem(R.id.nav_remove_ads).isVisible)
        assertTrue(main.isInterstitialAdLoaded())
        main.playInterstitialAd()
        assertFalse(main.isInterstitialAdLoaded())
        idleFor(10)
        assertTrue(main.isInterstitialAdLoaded())
    }

    /**
     * Saving show_ads as false before start must leave the banner view out of the layout, hide the
     * remove-ads item and skip loading the interstitial.
     */
    @Test
    fun adsStayOffWhenShowAdsIsFalse() {
        RuntimeEnvironment.getApplication().prefs.edit().putBoolean("show_ads", false).commit()
        val main = startApp()
        assertNull(main.findViewById<View>(R.id.ad_view))
        assertFalse(main.menuItem(R.id.nav_remove_ads).isVisible)
        assertFalse(main.isInterstitialAdLoaded())
    }

    /**
     * With no purchase recorded, choosing remove ads must change nothing and must not write
     * show_ads at all.
     */
    @Test
    fun removeAdsUnpaidIsCancelledAndAdsStay() {
        val main = startApp()
        main.select(R.id.nav_remove_ads)
        assertNotNull(main.findViewById<View>(R.id.ad_view))
        assertTrue(main.menuItem(R.id.nav_remove_ads).isVisible)
        assertFalse(main.prefs.contains("show_ads"))
    }

    /**
     * A recorded remove_ads purchase must take the banner and the menu item away, save show_ads as
     * false, show the thank-you alert and acknowledge the purchase.
     */
    @Test
    fun recordedPurchaseRemovesAdsNowAndAtNextStart() {
        val main = startApp()
        val purchase = Purchase(listOf("remove_ads"), "token-1")
        BillingClient.purchases.add(purchase)
        main.select(R.id.nav_remove_ads)
        assertNull(main.findViewById<View>(R.id.ad_view))
        assertFalse(main.menuItem(R.id.nav_remove_ads).isVisible)
        assertFalse(main.prefs.getBoolean("show_ads", true))
        assertEquals(main.getString(R.string.shopthankyou), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(purchase.isAcknowledged)

        // With the preferences wiped and the purchase still recorded, the next start must find the
        // purchase again and write show_ads as false once more.
        main.prefs.edit().clear().commit()
        val next = startApp()
        assertNull(next.findViewById<View>(R.id.ad_view))
        assertFalse(next.prefs.getBoolean("show_ads", true))
    }

    /**
     * Opening a trip's detail must lock the drawer closed and show the Up arrow.
     */
    @Test
    fun backClosesTheDrawerFirstAndUpLeavesATripReloadingTheList() {
        val main = startApp()
        val today = LocalDate.now()
        DatabaseHandler(main).addPackingListTrip("Madrid", today, today.plusDays(4), "1")
        main.select(R.id.nav_packinglist)
        val list = main.findViewById<RecyclerView>(R.id.pack_list)
        list.getChildAt(0).performClick()
        idleFor(10)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.drawer().getDrawerLockMode(GravityCompat.START))
        assertTrue(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)

        // This trip is added while the detail is showing, so the two rows after Up prove the list
        // was reloaded rather than kept.
        DatabaseHandler(main).addPackingListTrip("Paris", today.plusDays(9), today.plusDays(12), "1")
        val toolbar = main.findViewById<Toolbar>(R.id.app_toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        // The toolbar's single ImageButton, clicked just above, is the Up arrow; after Up the
        // detail fragment must be gone and the drawer unlocked.
        idleFor(10)
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_PACKINGLIST_DETAILEDVIEW_TAG"))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.drawer().getDrawerLockMode(GravityCompat.START))
        assertEquals(2, list.adapter!!.itemCount)

        // With the drawer open, Back must close the drawer and leave the activity running.
        main.drawer().openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        main.settleDrawer()
        assertFalse(main.drawer().isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
    }
}
