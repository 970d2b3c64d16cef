/*
 * Test helpers for Robolectric runs of the app, plus a base class that manages the test server and
 * the billing purchases around each test. startApp starts the launcher activity and follows the
 * intent it sends into a fully laid-out MainActivity. The looper helpers run queued main-thread
 * work, and awaitMain keeps polling because some results arrive from background threads. AppTest
 * writes the minimum version file before starting the server, and after each test it stops the
 * server and clears any recorded purchases.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AppServer
import java.io.File
import java.time.Duration

/** Runs the main looper until condition gives a value: the app's background work ends on it. */
fun <T> awaitMain(condition: () -> T?): T {
    // Polls up to 500 times, sleeping 20 ms after each try, so it gives up after roughly ten
    // seconds of real time plus the idle work.
    repeat(500) {
        // Runs every main-thread task due now, so a result posted from another thread can land
        // before condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        condition()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Moves the main looper's clock forward, so delayed posts and animations due within that time run.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Starts the launcher activity as the user does and follows it into MainActivity, laid out. */
fun startApp(): MainActivity {
    val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
    // Waits until Splash has started the next activity, whose intent is then replayed into
    // MainActivity.
    val next: Intent = awaitMain { shadowOf(splash).nextStartedActivity }
    assertTrue(splash.isFinishing)
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    // MainActivity counts as ready only once a fragment sits in main_content.
    awaitMain { main.supportFragmentManager.findFragmentById(R.id.main_content) }
    return main
}

/** Picks a drawer item as the user does, and waits for the drawer to close. */
fun MainActivity.select(itemId: Int) {
    // performIdentifierAction goes through the NavigationView's item listener, the same path a tap
    // takes.
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
    settleDrawer()
}

/** Lets the drawer's slide end: Robolectric draws no frame, which is where it would settle. */
fun MainActivity.settleDrawer() {
    // Advances the clock past the drawer's slide, and computeScroll then applies the scroller's
    // final position.
    idleFor(700)
    findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Reads the same preferences file the app uses; mode 0 is private mode.
 */
val Context.prefs get() = getSharedPreferences("com.garvero.airport.prefsfile", 0)

/**
 * Builds the activity from the last intent that `from` started, so it fails when `from` started
 * nothing.
 */
fun <T : Activity> nextActivity(from: Activity, type: Class<T>): T =
    Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

/** Each test gets the stand-in server, serving the minimum version 1.0 unless it says otherwise. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val root = File("target/test-server")
    lateinit var server: AppServer

    @Before
    fun startServer() {
        // The version file has to exist before the server starts, and a test can call
        // serveMinimumVersion again to change it.
        serveMinimumVersion("1.0")
        server = AppServer(root)
    }

    @After
    fun stopServer() {
        server.stop()
        // The billing purchases are shared across tests, so clearing them stops a purchase from
        // one test leaking into the next.
        BillingClient.purchases.clear()
    }

    fun serveMinimumVersion(version: String) {
        // The file lives under root/rpc, which matches the request path the app uses for the
        // version check.
        File(root, "rpc").mkdirs()
        File(root, "rpc/appv.txt").writeText(version)
    }
}
