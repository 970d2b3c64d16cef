/*
 * World clock drawer screen, which sets the worldclock string as its title on an empty layout.
 */
package com.garvero.airport.traveltools

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class WorldClock : TitledFragment(R.string.worldclock) {
    companion object {
        @JvmStatic
        fun newInstance() = WorldClock()
    }
}
