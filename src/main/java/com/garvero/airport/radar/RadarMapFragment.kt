/*
 * Radar drawer screen, which sets the radar string as the toolbar title on an empty layout.
 */
package com.garvero.airport.radar

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class RadarMapFragment : TitledFragment(R.string.radar) {
    companion object {
        @JvmStatic
        fun newInstance() = RadarMapFragment()
    }
}
