/*
 * Builds the airport's home screen from fixed values: its code, name and city, plus a button that
 * opens MapsActivity. The button passes the coordinates and the name to MapsActivity as String
 * extras under "lat", "long" and "title". Once the view exists, the fragment asks the host
 * activity to show the default title style.
 */
package com.garvero.airport.airport

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvero.airport.activities.MapsActivity
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.changeMainActivityTitle
import com.garvero.airport.databinding.FragmentAirportHomeBinding

/** The airport's home screen, with a button to its map. */
class AirportHome : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = FragmentAirportHomeBinding.inflate(inflater, container, false)
        // These texts are fixed in code rather than read from resources or data.
        binder.airportIata.text = "MTY"
        binder.airportName.text = AIRPORT_NAME
        binder.airportCity.text = "Monterrey, Nuevo Leon, Mexico"
        binder.airportMapButton.setOnClickListener {
            // The coordinates are sent as strings, so MapsActivity must parse them itself; the
            // marker title is the same AIRPORT_NAME shown on screen.
            startActivity(Intent(activity, MapsActivity::class.java)
                .putExtra("lat", "25.7785")
                .putExtra("long", "-100.1069")
                .putExtra("title", AIRPORT_NAME))
        }
        return binder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty title makes MainActivity show the airport's name.
        changeMainActivityTitle(AirportTitleStyle.DEFAULT, "")
    }

    /**
     * newInstance takes no arguments, so every instance shows the same airport.
     */
    companion object {
        private const val AIRPORT_NAME = "Monterrey International Airport"

        @JvmStatic
        fun newInstance() = AirportHome()
    }
}
