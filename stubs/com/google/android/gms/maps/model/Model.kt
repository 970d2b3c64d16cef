/* Stand-in for the maps SDK's model classes (com.google.android.gms.maps.model): plain values. */
package com.google.android.gms.maps.model

/**
 * Keeps coordinates as given, while the SDK clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class Marker(val position: LatLng?, val title: String?)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
}
