/*
 * Binds a list of PackingList trips to rows that show each trip's name and date range. The adapter
 * reads the caller's own ArrayList, so the caller changes that list and calls a notify method. A
 * tap on a row goes to the listener given through setListener, if one was set.
 */
package com.garvero.airport.traveltools.packinglist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvero.airport.common.PackingList
import com.garvero.airport.databinding.PackingListRowBinding

/** Lists packing list trips, each with its name and dates; a tap tells the listener. */
class PackingListRecyclerAdapter(private val trips: ArrayList<PackingList>) :
    RecyclerView.Adapter<PackingListRecyclerAdapter.TripHolder>() {

    /**
     * The callback a host implements to learn which trip was tapped.
     */
    interface PackingListHomeListener {
        fun tripSelected(item: PackingList)
    }

    /**
     * Null until setListener is called; taps before then, or with no listener at all, do nothing.
     */
    private var listener: PackingListHomeListener? = null

    fun setListener(listener: PackingListHomeListener) {
        this.listener = listener
    }

    class TripHolder(val binding: PackingListRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TripHolder(PackingListRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * The count comes straight from the shared list, so it changes as soon as the owner edits that
     * list.
     */
    override fun getItemCount() = trips.size

    override fun onBindViewHolder(holder: TripHolder, position: Int) {
        val trip = trips[position]
        holder.binding.rowName.text = trip.name
        holder.binding.rowDates.text = trip.dateRange()
        // The click handler captures the trip bound at this moment, so a recycled row reports its
        // new trip after it is bound again.
        holder.binding.root.setOnClickListener { listener?.tripSelected(trip) }
    }
}
