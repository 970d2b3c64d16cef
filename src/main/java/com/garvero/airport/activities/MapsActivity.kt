/*
 * Shows one titled marker on a Google map, using coordinates passed as the string extras "lat" and
 * "long" plus a "title" extra. onCreate copies the extras into fields, wires the close button and
 * requests the map asynchronously. onMapReady then receives the map, parses the stored strings to
 * doubles, adds the marker and moves the camera onto it at zoom 13.
 */
package com.garvero.airport.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.garvero.airport.R
import com.garvero.airport.databinding.ActivityMapsBinding

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private lateinit var binding: ActivityMapsBinding
    private var latitude: String = ""
    private var longitude: String = ""
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMapsBinding.inflate(this.layoutInflater)
        setContentView(binding.root)
        // Any exception in this block is caught and ignored. The close listener is set inside it,
        // so it is set only when the extra reads before it succeed.
        try {
            if (intent.hasExtra("lat")) {
                latitude = intent.extras?.getString("lat")!!
            }
        if (intent.hasExtra("long")) {
            longitude = intent.extras?.getString("long")!!
        }
        if (intent.hasExtra("title")) {
            title = intent.extras?.getString("title")!!
        }

        binding.mapClose.setOnClickListener {
            finish()
        }
        } catch (e: Exception) { }

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called once the map is ready, after onCreate has already filled latitude,
        // longitude and title.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val airportMarker = LatLng(latitude.toDouble(), longitude.toDouble())
        mMap.addMarker(MarkerOptions().position(airportMarker).title(title))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(airportMarker, 13f))
    }
}
