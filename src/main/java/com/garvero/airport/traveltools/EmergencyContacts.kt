/*
 * Emergency contacts drawer screen, which sets the emergency string as its title on an empty
 * layout.
 */
package com.garvero.airport.traveltools

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class EmergencyContacts : TitledFragment(R.string.emergency) {
    companion object {
        @JvmStatic
        fun newInstance() = EmergencyContacts()
    }
}
