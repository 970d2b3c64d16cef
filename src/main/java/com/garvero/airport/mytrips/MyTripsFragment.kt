/*
 * Lists the upcoming packing list trips under the My trips title. The fragment owns one trips list
 * and creates the adapter with that same list, so reloadList can clear and refill it in place and
 * then tell the adapter. onViewCreated sets the title and runs the first load. Each load opens and
 * closes its own DatabaseHandler.
 */
package com.garvero.airport.mytrips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.R
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.PackingList
import com.garvero.airport.common.changeMainActivityTitle
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentMyTripsBinding
import com.garvero.airport.traveltools.packinglist.PackingListRecyclerAdapter

/** The upcoming trips that the packing list stores. */
class MyTripsFragment : Fragment() {
    private val trips = arrayListOf<PackingList>()
    /**
     * The adapter keeps a reference to `trips`, not a copy, so the list must be changed in place
     * and never replaced.
     */
    private val adapter = PackingListRecyclerAdapter(trips)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = FragmentMyTripsBinding.inflate(inflater, container, false)
        // The adapter is attached on every view creation, while the same adapter and list outlive
        // the view.
        binder.myTripsList.layoutManager = LinearLayoutManager(context)
        binder.myTripsList.adapter = adapter
        return binder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeMainActivityTitle(AirportTitleStyle.DEFAULT, getString(R.string.mytrips))
        reloadList()
    }

    /**
     * Needs an attached fragment, because requireContext throws otherwise; only trips ending today
     * or later are loaded.
     */
    fun reloadList() {
        trips.clear()
        trips.addAll(DatabaseHandler(requireContext()).use { it.getPackingListTrips(true) })
        adapter.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance() = MyTripsFragment()
    }
}
