/*
 * Currency drawer screen, which sets the currency string as the toolbar title on an empty layout.
 */
package com.garvero.airport.traveltools

import com.garvero.airport.R
import com.garvero.airport.common.TitledFragment

class CurrencyFragment : TitledFragment(R.string.currency) {
    companion object {
        @JvmStatic
        fun newInstance() = CurrencyFragment()
    }
}
