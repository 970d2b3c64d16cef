/*
 * Shows one trip's name, its date range and the item list of the template it uses. The caller must
 * hand over the trip through setPackList before the view is created, because onCreateView reads it
 * straight away. The items are loaded from the database each time the view is built.
 */
package com.garvero.airport.traveltools.packinglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvero.airport.common.PackingList
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentPackingListDetailedViewBinding

/** One trip: its name, its dates and the items of its template. */
class PackingListDetailedView : Fragment() {
    /**
     * lateinit makes onCreateView throw UninitializedPropertyAccessException if setPackList was
     * never called.
     */
    private lateinit var packList: PackingList

    fun setPackList(item: PackingList) {
        packList = item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = FragmentPackingListDetailedViewBinding.inflate(inflater, container, false)
        binder.detailName.text = packList.name
        binder.detailDates.text = packList.dateRange()
        // Items are joined one per line, so template "2" shows
        // "Passport\nSwimwear\nSunscreen\nSunglasses\nSandals"; an unknown id gives empty text.
        binder.detailItems.text = DatabaseHandler(requireContext()).use { it.getTemplateItems(packList.templateID) }.joinToString("\n")
        return binder.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = PackingListDetailedView()
    }
}
