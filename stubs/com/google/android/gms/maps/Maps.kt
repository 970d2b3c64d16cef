/*
 * Stand-in for the maps SDK (com.google.android.gms.maps), which is not rebuilt here: only the members the app
 * calls. The map keeps its markers and camera; its view is a plain placeholder and nothing is rendered.
 */
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMap {
    val markers = mutableListOf<Marker>()
    var cameraPosition: CameraPosition? = null
        private set

    /**
     * Keeps every marker in the public markers list for tests to read; the SDK's GoogleMap has no
     * such list.
     */
    fun addMarker(options: MarkerOptions): Marker = Marker(options.position, options.title).also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = "Map"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(200, 230, 200))
        }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
