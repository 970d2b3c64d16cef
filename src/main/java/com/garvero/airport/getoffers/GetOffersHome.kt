/*
 * Get offers drawer screen, showing the getoffers string as its title and nothing else.
 */
package com.garvero.airport.getoffers

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class GetOffersHome : TitledFragment(R.string.getoffers) {
    companion object {
        @JvmStatic
        fun newInstance() = GetOffersHome()
    }
}
