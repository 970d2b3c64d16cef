/*
 * Explore drawer screen, showing the explore string as its title on an empty layout.
 */
package com.garvero.airport.explore

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class AttractionsList : TitledFragment(R.string.explore) {
    companion object {
        @JvmStatic
        fun newInstance() = AttractionsList()
    }
}
