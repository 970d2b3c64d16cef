/*
 * A base for drawer screens that show the empty layout and set only the toolbar title. Each
 * subclass passes a string resource id, which is resolved in onViewCreated once the fragment is
 * attached, so getString can run.
 */
package com.garvero.airport.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.garvero.airport.R

/** A drawer screen that sets the toolbar title and shows nothing more. */
open class TitledFragment(private val titleId: Int) : Fragment(R.layout.fragment_empty) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeMainActivityTitle(AirportTitleStyle.DEFAULT, getString(titleId))
    }
}
