/*
 * Shows the airport splash screen and decides whether the app may go on to MainActivity. When a
 * connection is present, a background task fetches the minimum supported version as text. The text
 * and the installed versionName are each parsed into integer lists and compared part by part. If
 * the app is older, an update panel is shown, and its button opens a store listing. Otherwise
 * MainActivity starts and the splash finishes. When offline, or when the fetch fails, an alert is
 * shown and the progress indicator is hidden.
 */
package com.garvero.airport

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvero.airport.common.Constants
import com.garvero.airport.common.isConnected
import com.garvero.airport.common.logd
import com.garvero.airport.common.showSimpleAlert
import com.garvero.airport.databinding.ActivitySplashBinding
import java.net.URL
import unnamed.doAsync
import unnamed.uiThread

class Splash : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySplashBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        binding.textView1.text = "MTY"
        binding.txtCity.text = "Monterrey International Airport"

        // The intent is built up front so that the uiThread block can start MainActivity only when
        // the installed version is not below the minimum.
        val intent = Intent(this, MainActivity::class.java)
        binding.newVersionUpdateButton.setOnClickListener {
            openStore()
        }

        // This is checked before any background work, so the offline case alerts at once without
        // attempting the fetch.
        if (this.isConnected()) {
            doAsync {
                // fetch the minimum app version that is still supported
                val verURL = "http://www.airportapp.example/rpc/appv.txt"

                // The file body is a dotted version, such as "2.1" or "2.10"; null when it can't be fetched or read.
                val minimum_required =
                    try { versionParts(URL(verURL).readText(Charsets.UTF_8)) } catch (e: Exception) { null }
                // Views and startActivity are touched only inside this block, back on the main
                // thread, after the fetch has finished.
                uiThread {
                    if (minimum_required == null) { // the check can't be made: as when offline
                        showSimpleAlert(this@Splash, resources.getString(R.string.network_unavailable),
                            resources.getString(R.string.app_name))
                        binding.progress.visibility = View.INVISIBLE
                        // Returning here skips the comparison, so the splash stays open with the
                        // alert and the update panel is not shown.
                        return@uiThread
                    }
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    // versionName is parsed the same way, so both sides compare part by part.
                    val appversion = versionParts(packageInfo.versionName)
                    logd("Minimum Required: $minimum_required, App Version: $appversion")
                    binding.progress.isIndeterminate = false
                    // For example, app 2.9 gives [2, 9] and minimum 2.10 gives [2, 10]. Index 1
                    // compares 9 with 10 and yields -1, so the update panel is shown.
                    if (compareVersions(appversion, minimum_required) < 0) { // check if update is needed
                        logd("Upgrade Required")
                        binding.newVersionRoot.visibility = View.VISIBLE
                        binding.progress.visibility = View.INVISIBLE
                    } else { // launch if up to date
                        binding.newVersionRoot.visibility = View.INVISIBLE
                        startActivity(intent)
                        // Finishing removes the splash, so pressing back from MainActivity does
                        // not land here again.
                        finish()
                    }
                }
            }
        } else { // connection is unavailable
            showSimpleAlert(
                this,
                resources.getString(R.string.network_unavailable),
                resources.getString(R.string.app_name)
            )
            binding.progress.visibility = View.INVISIBLE
        }
    }

    /**
     * Trims surrounding whitespace such as a trailing newline in the fetched file, then splits on
     * dots. A non-numeric part makes toInt throw NumberFormatException, which the fetch's try
     * turns into null.
     */
    private fun versionParts(version: String) = version.trim().split('.').map { it.toInt() }

    // Part by part as whole numbers, so 2.10 is above 2.9; a missing part counts as 0.
    private fun compareVersions(a: List<Int>, b: List<Int>) = (0 until maxOf(a.size, b.size))
        .map { a.getOrElse(it) { 0 }.compareTo(b.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0

    /**
     * The store app's own URI scheme is tried first. If startActivity throws, the catch opens the
     * web listing instead. Any other STORE_TYPE value opens nothing.
     */
    private fun openStore() {
        if (Constants.STORE_TYPE == "google") {
            try {
                val uri = Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                val uri =
                    Uri.parse("http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } else if (Constants.STORE_TYPE == "samsung") {
            try {
                val uri =
                    Uri.parse("samsungapps://ProductDetail/" + BuildConfig.APPLICATION_ID)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                val uri =
                    Uri.parse("https://galaxystore.samsung.com/detail/" + BuildConfig.APPLICATION_ID)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }
}
