/*
 * Starts the app against a local AppServer rooted at stubs/server and can switch to a drawer
 * screen named by the open property. It then draws the whole window into an ARGB bitmap and writes
 * it out as a PNG. The server is stopped even when a step throws.
 */
package com.garvero.airport

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import server.AppServer
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start: the app from its launcher activity, with the stand-in server serving stubs/server,
 * into MainActivity; -Dopen=nav_packinglist (any drawer item's id) opens that screen. The screen is saved
 * to target/screenshot.png. Run by `mvn test -Dtest=StartApp` only: its name is not a test's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The port comes from the http.proxyPort property, so the run fails if it is not set.
        val server = AppServer(File("stubs/server"))
        try {
            val main = startApp()
            System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let {
                main.select(main.resources.getIdentifier(it, "id", main.packageName))
            }
            val view = main.window.decorView
            // createBitmap throws if the window has zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 has no effect.
            FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved " + File("target/screenshot.png").absolutePath)
        } finally {
            server.stop()
        }
    }
}
